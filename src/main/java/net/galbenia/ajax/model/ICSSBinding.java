/*
 * Links a JavaScript module name to a set of CSS module paths.
 */
package net.galbenia.ajax.model;

public interface ICSSBinding {
	public String[] getCSSModulePaths();
	public String getJsModule();
}
