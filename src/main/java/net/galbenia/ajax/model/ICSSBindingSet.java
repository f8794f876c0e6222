/*
 * Read-only group of CSS bindings with an id, web bundle id, path and common CSS paths.
 */
package net.galbenia.ajax.model;

public interface ICSSBindingSet {
	public String getId();
	public String getWebBundleId();
	public String getPath();
	public String[] getCSSCommonModulePaths();
	public ICSSBinding[] getCSSBindings();
}
