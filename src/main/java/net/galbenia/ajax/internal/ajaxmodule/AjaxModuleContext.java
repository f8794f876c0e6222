/*
 * Gathers, for one context, the AJAX modules looked up by id through the registry given at
 * construction, and a set of name-value parameters. Modules keep the order in which they were
 * added.
 */
package net.galbenia.ajax.internal.ajaxmodule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.IJazzAjaxFrameworkRegistry;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleContext;

public class AjaxModuleContext implements IAjaxModuleContext {

	private IJazzAjaxFrameworkRegistry jazzAjaxFrameworkRegistry = null;
	private List<IAjaxModule> ajaxModules = null;
	private Map<String, String> parameters = null;

	public AjaxModuleContext(IJazzAjaxFrameworkRegistry jazzAjaxFrameworkRegistry) {
		this.jazzAjaxFrameworkRegistry = jazzAjaxFrameworkRegistry;
		this.ajaxModules = new ArrayList<IAjaxModule>();
		this.parameters = new HashMap<String, String>();
	}
	
	public void addAjaxModule(String ajaxModuleId) {
		// An id the registry returns null for is skipped silently; an id added twice is stored
		// twice.
		IAjaxModule ajaxModule = jazzAjaxFrameworkRegistry.findAjaxModule(ajaxModuleId);
		if(ajaxModule != null) {
			this.ajaxModules.add(ajaxModule);
		}
	}

	public void addContextParameters(String name, String value) {
		// A repeated name overwrites the earlier value.
		this.parameters.put(name, value);
	}

	public IAjaxModule[] getAjaxModules() {
		IAjaxModule[] modules = new IAjaxModule[ajaxModules.size()];
		modules = ajaxModules.toArray(modules);
		return modules;
	}
	
	public Map<String, String> getContextParameters() {
		// Returns the live map itself, so changes made by a caller show up in this context.
		return this.parameters;
	}
}
