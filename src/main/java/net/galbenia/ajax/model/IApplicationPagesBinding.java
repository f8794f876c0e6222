/*
 * Read-only link between an application id, its page ids and a default page id.
 */
package net.galbenia.ajax.model;

public interface IApplicationPagesBinding {
	public String getApplicationId();
	public String[] getPageIds();
	public String getDefaultPageId();
}
