package net.galbenia.ajax.model;

/**
 * Represents an Ajax module to be loaded on the server.
 */
public class AjaxModule implements IAjaxModule {
	private static final long serialVersionUID = 1L;
	/**
	 * The javascript AMD module id
	 */
	private String id = null;

	/**
	 * The internal path info for the module
	 */
	private String internalPathInfo = null;

	/**
	 * The fully qualified name of the java widget class associated with this
	 * module
	 */
	private String widgetClass = null;

	/**
	 * The ID of the handler to use to handle the request for this module
	 */
	private String handlerId = null;

	/**
	 * An array of CSS module URIs to load for this module
	 */
	private String[] cssModuleURIs = null;

	/**
	 * An array of required property Ids to load for this module
	 */
	private String[] requiredPropertyIds = null;

	/**
	 * Constructs the module
	 * 
	 * @param id
	 *            the JavaScript AMD module id
	 * @param internalPathInfo
	 *            the internal path info
	 * @param widgetClass
	 *            the java widget class
	 * @param handlerId
	 *            the ID of the handler
	 * @param cssModuleURIs
	 *            the CSS module URIs that contain styles for the module
	 * @param requiredPropertyIds
	 *            an array of IDs of the required properties specified by this
	 *            module
	 */
	public AjaxModule(String id, String internalPathInfo, String widgetClass, String handlerId,
			String[] cssModuleURIs, String[] requiredPropertyIds) {

		this.id = id;
		this.internalPathInfo = internalPathInfo;
		this.widgetClass = widgetClass;
		this.handlerId = handlerId;
		this.cssModuleURIs = cssModuleURIs;
		this.requiredPropertyIds = requiredPropertyIds;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxModule#getHandlerId()
	 */
	public String getHandlerId() {
		return this.handlerId;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxModule#getId()
	 */
	public String getId() {
		return this.id;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxModule#getInternalPathInfo()
	 */
	public String getInternalPathInfo() {
		return this.internalPathInfo;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxModule#getWidgetClass()
	 */
	public String getWidgetClass() {
		return this.widgetClass;
	}


	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxModule#getCSSModuleURIs()
	 */
	public String[] getCSSModuleURIs() {
		return cssModuleURIs;
	}
	
	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxModule#getRequiredPropertyIds()
	 */
	public String[] getRequiredPropertyIds() {
		return this.requiredPropertyIds;
	}

}
