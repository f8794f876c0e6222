({
	greeting: "Bonjour, {0} !",
	title: "Salutation"
})
