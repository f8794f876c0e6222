/*
 * Receives module path infos to add and name-value context parameters.
 */
package net.galbenia.ajax.model;

public interface IAjaxModuleContext {
	public void addAjaxModule(String pathInfo);
	public void addContextParameters(String name, String value);
}
