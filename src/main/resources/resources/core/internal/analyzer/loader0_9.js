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

// The locale bundles the server sends are built as Dojo 0.9 built them (<bundle>.ROOT,
// <bundle>.fr, <bundle>.en_us, with _built set): a localization of such a bundle is looked up as
// Dojo 0.9 did, from the most specific locale down to ROOT; others are left to Dojo.
dojo.addOnLoad(function(){
	var getLocalization = dojo.i18n && dojo.i18n.getLocalization;
	getLocalization && (dojo.i18n.getLocalization = function(moduleName, bundleName, locale){
		var bundle = dojo.getObject(moduleName + ".nls." + bundleName);
		if(!bundle || !bundle._built){
			return getLocalization.apply(dojo.i18n, arguments);
		}
		for(var parts = (locale || dojo.locale).toLowerCase().split(/[-_]/); parts.length; parts.pop()){
			if(bundle[parts.join("_")]){
				return dojo.delegate(bundle[parts.join("_")]);
			}
		}
		return dojo.delegate(bundle.ROOT);
	});
});
