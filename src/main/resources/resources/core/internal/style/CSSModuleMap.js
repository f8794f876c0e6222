dojo.provide("net.galbenia.ajax.core.internal.style.CSSModuleMap");

// The CSS modules the /web/_js answer lists in net.galbenia.ajax._cssModuleMap
// ({u URI, i index, l on the page, d dependency indexes}).
(function(){
	var ajax = net.galbenia.ajax,
		map = ajax.core.internal.style.CSSModuleMap,
		byIndex = {};
	dojo.forEach(ajax._cssModuleMap, function(cssModule){
		byIndex[cssModule.i] = cssModule;
	});

	function setLoaded(cssModule){
		cssModule.l = true;
		dojo.forEach(cssModule.d, function(index){
			byIndex[index] && !byIndex[index].l && setLoaded(byIndex[index]);
		});
	}

	// Adds one stylesheet link for those of the given CSS modules the page does not have yet.
	map.load = function(indexes, version){
		var missing = [];
		dojo.forEach(indexes, function(index){
			if(byIndex[index] && !byIndex[index].l){
				setLoaded(byIndex[index]);
				missing.push(index);
			}
		});
		if(missing.length){
			dojo.create("link", {type: "text/css", rel: "stylesheet",
				href: ajax._contextRoot + ajax._webuiPrefix + "_style/" + version + "/" + missing.join("")},
				dojo.doc.getElementsByTagName("head")[0]);
		}
	};
})();
