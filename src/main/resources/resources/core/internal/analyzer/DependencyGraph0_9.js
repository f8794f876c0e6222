dojo.provide("net.galbenia.ajax.core.internal.analyzer.DependencyGraph0_9");

// The client view of the dependency graph the /web/_js answer carries in
// net.galbenia.ajax.core.runtime._dependencyGraphData: wb lists the web bundles ({i, v, n}),
// j the modules ({i index, u URI, m name, l sent, d dependency indexes, b bundle, c CSS indexes}).
(function(){
	var graph = net.galbenia.ajax.core.internal.analyzer.DependencyGraph0_9,
		data = net.galbenia.ajax.core.runtime._dependencyGraphData,
		byIndex = {},
		byName = {};
	dojo.forEach(data.j, function(module){
		byIndex[module.i] = module;
		byName[module.m] = module;
	});

	graph.findByName = function(name){
		return byName[name];
	};

	graph.getVersion = function(module){
		return data.wb[module.b].v;
	};

	// The modules the page does not have among the module and its dependencies, dependencies
	// first; each module is visited once, so cycles end.
	graph.findMissing = function(module, seen, missing){
		seen[module.i] = true;
		dojo.forEach(module.d, function(index){
			var dependency = byIndex[index];
			if(dependency && !dependency.l && !seen[index]){
				graph.findMissing(dependency, seen, missing);
			}
		});
		missing.push(module);
		return missing;
	};
})();
