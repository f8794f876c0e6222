dojo.provide("net.galbenia.ajax.core.internal.analyzer.loader0_9");
dojo.require("net.galbenia.ajax.core.internal.analyzer.DependencyGraph0_9");
dojo.require("net.galbenia.ajax.core.internal.style.CSSModuleMap");

// dojo.require of a module of the graph that the page was not sent fetches it, with the
// dependencies the page lacks, from its web bundle (?dep= names the dependencies), and adds the
// CSS of those modules; any other require is left to Dojo.
(function(){
	var ajax = net.galbenia.ajax,
		graph = ajax.core.internal.analyzer.DependencyGraph0_9,
		dojoRequire = dojo.require;

	dojo.require = function(moduleName){
		var module = graph.findByName(moduleName);
		if(module && !module.l){
			var missing = graph.findMissing(module, {}, []),
				dependencies = [],
				cssIndexes = [];
			dojo.forEach(missing, function(m){
				m !== module && dependencies.push(m.i);
				cssIndexes = cssIndexes.concat(m.c || []);
				m.l = true;
			});
			dojo.xhrGet({url: ajax._contextRoot + ajax._webuiPrefix + module.u.substring(1),
				content: {dep: dependencies.join("")}, handleAs: "javascript", sync: true});
			ajax.core.internal.style.CSSModuleMap.load(cssIndexes, graph.getVersion(module));
		}
		return dojoRequire.apply(dojo, arguments);
	};
})();
