/*
 * Fills a module context with named parameters taken from the request path: the module's internal
 * path template supplies the names, the request's path info supplies the values, and the two are
 * matched by position.
 */
package net.galbenia.ajax.model;

import java.util.Map;

import net.galbenia.ajax.utils.JazzAjaxFrameworkUtils;

public class DefaultAjaxModuleHandler implements IAjaxModuleHandler{
	
	public void process(IAjaxModule ajaxModule, IAjaxModuleContext ajaxModuleContext, IAjaxModuleHttpRequest request) {
		Map<String, String> contextParameters = JazzAjaxFrameworkUtils.resolvePathInfo(ajaxModule.getInternalPathInfo(),request.getPathInfo());
		// Every template name gets an entry, and names with no matching segment arrive as the
		// string "null", not as Java null.
		for(String name:contextParameters.keySet()){
			String value = contextParameters.get(name);
			ajaxModuleContext.addContextParameters(name, value);
		}
	}

}
