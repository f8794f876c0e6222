/*
 * The required property of the example's Ajax module: a script line that gives the page the
 * name of the user (the "user" request parameter, or "guest").
 */
package net.galbenia.ajax.example.hello;

import net.galbenia.ajax.model.IAjaxModuleHttpRequest;
import net.galbenia.ajax.model.IRequiredPropertyProvider;

public class UserPropertyProvider implements IRequiredPropertyProvider {

	public char[] getRequiredProperty(String propertyId, IAjaxModuleHttpRequest request) {
		String[] users = request.getParameters().get("user");
		String user = users != null && users.length > 0 ? users[0] : "guest";
		return ("net.galbenia.ajax._user = \"" + user.replaceAll("[^\\w .@-]", "") + "\";\n").toCharArray();
	}
}
