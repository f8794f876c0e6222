dojo.provide("example.Greeting");

dojo.require("dijit._Widget");
dojo.require("dijit._Templated");
dojo.require("dojo.i18n");
dojo.require("example.util.format");
dojo.requireLocalization("example", "greeting");

/*
 * A widget that greets someone in the language of the page.
 */
dojo.declare("example.Greeting", [dijit._Widget, dijit._Templated], {
	templatePath: dojo.moduleUrl("example", "templates/Greeting.html"),

	name: "world",

	postMixInProperties: function(){
		var messages = dojo.i18n.getLocalization("example", "greeting");
		this.greeting = example.util.format(messages.greeting, this.name);
	}
});
