/*
 * The JavaScript dependency analyzer, run in Rhino by JavaScriptDependencyAnalyzer over a Dojo 0.9
 * build profile: "dependencies" lists the modules to analyze (layers) and, for each web bundle,
 * its module prefix and its namespace with '.' written '~' (prefixes). Each module's text is read
 * and its dojo.require and dojo.requireLocalization calls are followed; what is found is reported
 * through the functions of the scope: loadModule, start, stop, requireLocalization, readText and
 * jsError. Modules in the AMD format (define) have no such calls: they are leaves of the graph.
 */
jsanalyzer0_9 = {
	// [prefix, path] pairs, the longest prefix first
	prefixes: [],

	// names of the modules already analyzed in this run
	analyzed: {},

	// prefixes: [alias, namespace with '.' written '~'] pairs, as the build profile gives them
	setPrefixes: function(/*Array*/prefixes){
		this.prefixes = prefixes.slice(0).sort(function(a, b){
			return b[0].length - a[0].length;
		});
	},

	findDependencies: function(/*Object*/dependencies){
		this.setPrefixes(dependencies.prefixes);
		this.analyzed = {};
		var layers = dependencies.layers;
		for(var i = 0; i < layers.length; i++){
			var modules = layers[i].dependencies;
			for(var j = 0; j < modules.length; j++){
				// the files of nls folders are locale bundles, reached through requireLocalization
				if(!/(^|\.)nls(\.|$)/.test(modules[j])){
					this.analyze(modules[j]);
				}
			}
		}
	},

	getModulePath: function(/*String*/moduleName){
		// "example.util.format" with the prefix ["example", "net~galbenia~ajax~example~hello"]
		// gives "net~galbenia~ajax~example~hello/util/format"
		for(var i = 0; i < this.prefixes.length; i++){
			var prefix = this.prefixes[i][0];
			if(moduleName == prefix || moduleName.indexOf(prefix + ".") == 0){
				return this.prefixes[i][1] + moduleName.substring(prefix.length).replace(/\./g, "/");
			}
		}
		return moduleName.replace(/\./g, "/");
	},

	analyze: function(/*String*/moduleName){
		// the module on top of the stack (if any) gains moduleName as a dependency
		var uri = this.getModulePath(moduleName) + ".js";
		loadModule(uri, moduleName);
		if(this.analyzed[moduleName]){
			return;
		}
		this.analyzed[moduleName] = true;
		var text = readText("/" + uri);
		if(text == null){
			return; // no bundle holds it: a placeholder
		}
		start("/" + uri);
		try{
			var calls = this.findCalls(String(text));
			for(var i = 0; i < calls.length; i++){
				var args = calls[i].args;
				if(calls[i].name == "require"){
					this.analyze(args[0]);
				}else{
					// dojo.requireLocalization(moduleName, bundleName, locale, availableFlatLocales)
					requireLocalization(this.getModulePath(args[0]) + "/nls", args[1], args[2], args[0], args[3]);
				}
			}
		}catch(e){
			jsError("Failed to analyze [" + moduleName + "]", e);
		}finally{
			stop();
		}
	},

	findCalls: function(/*String*/text){
		// the dojo.require("...") and dojo.requireLocalization("...", "...") calls whose
		// arguments are string literals, in the order of the text
		var calls = [];
		var found = text.match(/dojo\.(require|requireLocalization)\s*\([^\)]*\)/g) || [];
		for(var i = 0; i < found.length; i++){
			var call = found[i];
			var argsText = call.substring(call.indexOf("(") + 1, call.length - 1);
			var args = argsText.match(/"[^"]*"|'[^']*'/g);
			if(!args || argsText.replace(/"[^"]*"|'[^']*'|null|undefined|[\s,]/g, "").length > 0){
				continue; // not literals: nothing to follow
			}
			for(var j = 0; j < args.length; j++){
				args[j] = args[j].substring(1, args[j].length - 1);
			}
			calls.push({name: call.substring(5, call.indexOf("(")).replace(/\s+/g, ""), args: args});
		}
		return calls;
	}
};
