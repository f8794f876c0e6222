package net.galbenia.ajax.internal.registry;

import java.io.Serializable;

/** 
 * WebUIModule is intended to reflect the WebUIModule pattern, which will
 * form around related resources.
 * A WebUIModule is intended to be associated with a/many component(s) and the 
 * resources required for it to run. This class can be used to reference the 
 * associated resources, dependencies, and associated CSS, and any other 
 * references required to run the component requiring the resources.
 */
public class WebUIModule implements Serializable {

    private static final long serialVersionUID = 1L;
	
	/**
	 * The namespace for the WebUIModule
	 */
	public String namespace = null;
	
	/**
	 * Dot path alias to the WebUIModule
	 */
	public String alias = null;
	
	/**
	 * The base path to the WebUIModule
	 */
	public String base = null;
	
	/**
	 * The URL to the CSS for the WebUIModule 
	 */
	public String cssUrl = null;
	
	/**
	 * The URL prefix for the WebUIModule
	 */
	public String prefix = null;
	
	/**
	 * The list of WebUIModules this WebUIModule depends on. If all dependent modules have been defined,
	 * the WebUIModule is "resolved" and available to be used.
	 * These are simply namespaces
	 */
	public String[] dependencies = null;

	/**
	 * Constructor for WebUIModule
	 * @param namespace the namespace for the WebUIModule
	 * @param alias the dot-path alias to the WebUIModule
	 * @param base the URL base to the WebUIModule
	 * @param cssUrl the URL to the CSS for the WebUIModule
	 */
	public WebUIModule(String namespace, String alias, String base, String cssUrl) {
		this(namespace, alias, base, cssUrl, new String[]{});
	}
	
	/**
	 * Constructor for WebUIModule
	 * @param namespace the namespace for the WebUIModule
	 * @param alias the dot-path alias to the WebUIModule
	 * @param base the URL base to the WebUIModule
	 * @param cssUrl the URL to the CSS for the WebUIModule
	 * @param dependencies the list of WebUIModules this WebUIModule depends on
	 */
	public WebUIModule(String namespace, String alias, String base, String cssUrl, String[] dependencies) {
		this.namespace = namespace;
		this.alias = alias;
		this.base = base;
		this.cssUrl = cssUrl;
		this.dependencies = dependencies;
	}
}
