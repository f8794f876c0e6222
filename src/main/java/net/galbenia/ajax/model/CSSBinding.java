/*
 * Pairs one JavaScript module name with an array of CSS module paths; the getters return the
 * constructor's references unchanged.
 */
package net.galbenia.ajax.model;

public class CSSBinding implements ICSSBinding {
	
	private String[] cssModulePaths = null;
	private String jsModule = null;
	
	public CSSBinding(){};
	
	public CSSBinding(String jsModule, String[] cssModulePaths){
		this.jsModule = jsModule;
		this.cssModulePaths = cssModulePaths;
	}

	public String[] getCSSModulePaths() {
		return cssModulePaths;
	}

	public String getJsModule() {
		return jsModule;
	}
	
}
