package net.galbenia.ajax.javascript;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

/**
 * This class is an interface for the JavaScriptServices.  Callers can register and 
 * unregister JavaScript information at runtime that the services can cache and provide
 * to the framework.
 */
public interface IJavaScriptService {

	/**
	 * Registers a new application
	 * @param id
	 * @param alias
	 * @param jsclass
	 * @param iconPath
	 * @param statusHandler
	 * @throws JavaScriptServiceException
	 */
	void registerApplication(String id, String alias, String jsclass, String iconPath, IResourceLoaderStatusHandler statusHandler)
			throws JavaScriptServiceException ;

	/**
	 * Removes application with given id
	 * @param id
	 */
	void unregisterApplication(String id);

	/**
	 * Registers a new page
	 * @param namespace
	 * @param id
	 * @param widget
	 * @param name
	 * @param defaultAction
	 * @param actions
	 * @param resourcePatterns
	 * @param applicationScopes
	 * @throws JavaScriptServiceException
	 */
	void registerPage(String namespace, String id, String widget, String name,
			String defaultAction, String[] actions, String[] resourcePatterns, String[] applicationScopes)
			throws JavaScriptServiceException;

	/**
	 * Unregisters page with given id
	 * @param namespace
	 * @param id
	 */
	void unregisterPage(String namespace, String id);

}
