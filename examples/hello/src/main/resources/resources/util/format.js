dojo.provide("example.util.format");

/*
 * Fills the {0}, {1}... of a pattern with the arguments that follow it.
 */
example.util.format = function(/*String*/pattern){
	var args = arguments;
	return pattern.replace(/\{(\d+)\}/g, function(match, index){
		return args[parseInt(index, 10) + 1];
	});
};
