/*
 * The handler of the example's Ajax module: the context parameters of its internalPathInfo, as
 * the default handler gives them, and a greeting named after the "name" request parameter.
 */
package net.galbenia.ajax.example.hello;

import net.galbenia.ajax.model.DefaultAjaxModuleHandler;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleContext;
import net.galbenia.ajax.model.IAjaxModuleHttpRequest;

public class HelloModuleHandler extends DefaultAjaxModuleHandler {

	public void process(IAjaxModule ajaxModule, IAjaxModuleContext ajaxModuleContext, IAjaxModuleHttpRequest request) {
		super.process(ajaxModule, ajaxModuleContext, request);
		String[] names = request.getParameters().get("name");
		ajaxModuleContext.addContextParameters("greeted", names != null && names.length > 0 ? names[0] : "world");
	}
}
