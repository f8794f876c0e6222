package net.galbenia.ajax.model;

/**
 * Represents an application page configuration
 */
public class AjaxApplicationPage implements IAjaxApplicationPage {
	/**
	 * The page id
	 */
	private String id = null;

	/**
	 * The widget of the page
	 */
	private String widget = null;

	/**
	 * The name of the page
	 */
	private String name = null;

	/**
	 * The default action
	 */
	private String defaultAction = null;

	/**
	 * The list of actions
	 */
	private String actions[] = null;

	/**
	 * List of resource patterns that the page will handle
	 */
	private String resourcePatterns[] = null;

	/**
	 * List of application scopes
	 */
	private String applicationScopes[] = null;

	/**
	 * CSS theme that contains styles for the page
	 */
	private String cssUri = null;

	/**
	 * Default constructor
	 */
	public AjaxApplicationPage() {
		super();
	}

	/**
	 * Constructs the page
	 * 
	 * @param id
	 *            the page id
	 * @param widget
	 *            the widget of the page
	 * @param name
	 *            name of the page
	 * @param defaultAction
	 *            the default action
	 * @param actions
	 *            the list of supported actions
	 * @param resourcePatterns
	 *            list of resource patterns this page will handle
	 * @param applicationScopes
	 *            list of application scopes
	 * @param cssUri
	 *            the page CSS theme
	 */
	public AjaxApplicationPage(String id, String widget, String name, String defaultAction,
			String actions[], String resourcePatterns[], String[] applicationScopes, String cssUri) {
		this.id = id;
		this.widget = widget;
		this.name = name;
		this.defaultAction = defaultAction;
		this.actions = actions;
		this.resourcePatterns = resourcePatterns;
		this.applicationScopes = applicationScopes;
		this.cssUri = cssUri;
	}

	public String[] getActions() {
		return actions;
	}

	public String[] getApplicationScopes() {
		return applicationScopes;
	}
	
	public String getDefaultAction() {
		return defaultAction;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String[] getResourcePatterns() {
		return resourcePatterns;
	}

	public String getWidget() {
		return widget;
	}

	public String getCssUri() {
		return cssUri;
	}

}
