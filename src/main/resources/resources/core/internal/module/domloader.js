/*
 * The DOM loader, run in Rhino by AjaxModuleDOMLoader: for the widget class of each Ajax module it
 * reads the widget's HTML template (a templateString, or the file named by templatePath or
 * templateString through dojo.moduleUrl or dojo.cache) and hands it to addDom as the module's DOM,
 * with the ${...} substitutions, filled by the widget on the client, left empty. "prefixes" holds,
 * for each web bundle, its module prefix and its namespace with '.' written '~'.
 */
load('core/internal/analyzer/jsanalyzer0_9.js');

domloader = {
	loadDom: function(/*Array*/jsClasses, /*Array*/prefixes){
		// module names are mapped to uris as the analyzer maps them
		jsanalyzer0_9.setPrefixes(prefixes);
		for(var i = 0; i < jsClasses.length; i++){
			try{
				var template = this.getTemplate(jsClasses[i]);
				if(template != null){
					addDom(jsClasses[i], this.toDom(template));
				}else{
					logDebug("No template for [" + jsClasses[i] + "]");
				}
			}catch(e){
				jsError("Failed to load the DOM of [" + jsClasses[i] + "]", e);
			}
		}
	},

	getTemplate: function(/*String*/jsClass){
		var text = readText("/" + jsanalyzer0_9.getModulePath(jsClass) + ".js");
		if(text == null){
			logWarning("No module for [" + jsClass + "]");
			return null;
		}
		text = String(text);
		var literal = text.match(/templateString\s*:\s*("(?:[^"\\]|\\.)*"|'(?:[^'\\]|\\.)*')/);
		if(literal){
			return eval(literal[1]);
		}
		var file = text.match(/template(?:Path|String)\s*:\s*dojo\.(?:moduleUrl|cache)\(\s*["']([\w\.]+)["']\s*,\s*["']([\w\.\/\-]+)["']\s*\)/);
		if(file){
			var template = readText("/" + jsanalyzer0_9.getModulePath(file[1]) + "/" + file[2]);
			return template == null ? null : String(template);
		}
		return null;
	},

	toDom: function(/*String*/template){
		return template.replace(/\$\{[^\}]*\}/g, "").replace(/^\s+|\s+$/g, "");
	}
};
