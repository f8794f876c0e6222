/*
 * Describes one application page through getters only: widget, name, a default action with a list
 * of actions, resource patterns and scopes.
 */
package net.galbenia.ajax.model;

public interface IAjaxApplicationPage {
	public String getId();
	public String getWidget();
	public String getName();
	public String getDefaultAction();
	public String[] getActions();
	public String[] getResourcePatterns();
	public String[] getApplicationScopes();
	public String getCssUri();
}
