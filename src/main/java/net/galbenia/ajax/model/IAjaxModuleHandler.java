/*
 * Processes one request for a module, given a context it may add to.
 */
package net.galbenia.ajax.model;

public interface IAjaxModuleHandler {
	public void process(IAjaxModule ajaxModule, IAjaxModuleContext ajaxModuleContext, IAjaxModuleHttpRequest request);
}
