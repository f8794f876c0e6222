/*
 * Describes an application through getters only, including a handler for resource loader status
 * and a CSS URI.
 */
package net.galbenia.ajax.model;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

public interface IAjaxApplication {
	public String getId();
	public String getAlias();
	public String getJsclass();
	public String getIconPath();
	public IResourceLoaderStatusHandler getStatusHandler();
	public String getCssUri();
}
