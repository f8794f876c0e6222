dojo.provide("example.tests.GreetingTest");

// A DOH test of the widget, run in a browser; listed in META-INF/jsignore.lst, the analyzer skips it.
dojo.require("doh.runner");
dojo.require("example.Greeting");

doh.register("example.tests.GreetingTest", [
	function greets(t){
		var widget = new example.Greeting({name: "Ada"});
		t.assertTrue(widget.domNode.innerHTML.indexOf("Ada") != -1);
	}
]);
