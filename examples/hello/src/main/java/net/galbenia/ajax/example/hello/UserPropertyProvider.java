/*
 * The required property of the example's Ajax module, and the example application's global
 * property: a script line that gives the page the name of the user, the last segment of the
 * request's path info (the module's {greeting} context parameter), or "guest".
 */
package net.galbenia.ajax.example.hello;

import net.galbenia.ajax.model.IAjaxModuleHttpRequest;
import net.galbenia.ajax.model.IRequiredPropertyProvider;

public class UserPropertyProvider implements IRequiredPropertyProvider {

	public char[] getRequiredProperty(String propertyId, IAjaxModuleHttpRequest request) {
		String pathInfo = request.getPathInfo();
		String user = pathInfo == null || pathInfo.length() < 2 ? "guest" : pathInfo.substring(pathInfo.lastIndexOf('/') + 1);
		return ("net.galbenia.ajax._user = \"" + user.replaceAll("[^\\w .@-]", "") + "\";\n").toCharArray();
	}
}
