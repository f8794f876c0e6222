({
	greeting: "Hello, {0}!",
	title: "Greeting"
})
