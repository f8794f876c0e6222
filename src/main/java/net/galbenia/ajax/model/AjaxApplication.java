package net.galbenia.ajax.model;

import java.util.Objects;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

/**
 * Represents an application configuration
 */
public class AjaxApplication implements IAjaxApplication {
	/**
	 * An empty string
	 */
	private final static String EMPTY_STRING = "";

	/**
	 * The application id
	 */
	private String id = null;

	/**
	 * The application alias
	 */
	private String alias = null;

	/**
	 * The jsclass of the application
	 */
	private String jsclass = null;

	/**
	 * The path of the application icon
	 */
	private String iconPath = null;

	/**
	 * Status handler for resource loader
	 */
	private IResourceLoaderStatusHandler statusHandler = null;

	/**
	 * CSS theme that contains styles for pages of the application
	 */
	private String cssUri = null;

	/**
	 * Default constructor
	 */
	public AjaxApplication() {
		super();
	}

	/**
	 * Constructs the application
	 * 
	 * @param id
	 *            the application id
	 * @param alias
	 *            the application alias
	 * @param jsclass
	 *            the jsclass of the application
	 * @param iconPath
	 *            the application icon path
	 * @param statusHandler
	 *            the status handler for the resource loader
	 * @param cssUri
	 *            the application CSS theme
	 */
	public AjaxApplication(String id, String alias, String jsclass,
			String iconPath, IResourceLoaderStatusHandler statusHandler,
			String cssUri) {
		super();
		this.id = id;
		this.alias = alias;
		this.jsclass = jsclass;
		this.iconPath = iconPath;
		this.statusHandler = statusHandler;
		this.cssUri = cssUri;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxApplication#getAlias()
	 */
	public String getAlias() {
		return alias;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxApplication#getCssUri()
	 */
	public String getCssUri() {
		return cssUri;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxApplication#getIconPath()
	 */
	public String getIconPath() {
		return iconPath;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxApplication#getId()
	 */
	public String getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxApplication#getJsclass()
	 */
	public String getJsclass() {
		return jsclass;
	}
	
	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IAjaxApplication#getStatusHandler()
	 */
	public IResourceLoaderStatusHandler getStatusHandler() {
		return statusHandler;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof AjaxApplication) {
			String iconPath1 = (((AjaxApplication) o).iconPath == null) ? EMPTY_STRING : ((AjaxApplication) o).iconPath;
			String iconPath2 = (iconPath == null) ? EMPTY_STRING : iconPath;
			String cssUri1 = (((AjaxApplication) o).cssUri == null) ? EMPTY_STRING : ((AjaxApplication) o).cssUri;
			String cssUri2 = (cssUri == null) ? EMPTY_STRING : cssUri;

			if (Objects.equals(((AjaxApplication) o).id, id)
					&& Objects.equals(((AjaxApplication) o).alias, alias)
					&& Objects.equals(((AjaxApplication) o).jsclass, jsclass)
					&& iconPath1.equals(iconPath2)
					&& cssUri1.equals(cssUri2)) {
				isEqual = true;
			}
		}

		return isEqual;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes what equals compares, with a null icon path or CSS URI taken as empty.
		return Objects.hash(id, alias, jsclass, iconPath == null ? EMPTY_STRING : iconPath, cssUri == null ? EMPTY_STRING : cssUri);
	}
}
