package net.galbenia.ajax.model;

import java.util.List;
import java.util.Map;

/**
 * 
 * Default implementation of the <code>IWebBundle</code> interface
 */
public class WebBundle implements IWebBundle {
	protected String namespace = null;
	protected String alias = null;
	protected String base = null;

	protected List<Map<String, Object>> extensionPoints = null;

	/**
	 * Constructs a new empty <code>WebBundle</code> instance
	 */
	public WebBundle() {
		super();
	}

	/**
	 * Constructs a new <code>WebBundle</code> instance with the given
	 * namespace, alias and base path
	 * 
	 * @param namespace
	 *            the bundle namespace
	 * @param alias
	 *            the bundle alias
	 * @param base
	 *            the bundle base path
	 */
	public WebBundle(String namespace, String alias, String base) {
		this(namespace, alias, base, null);
	}

	/**
	 * Constructs a new <code>WebBundle</code> instance with the given
	 * namespace, alias, base path and list of extension points
	 * 
	 * @param namespace
	 *            the bundle namespace
	 * @param alias
	 *            the bundle alias
	 * @param base
	 *            the bundle base path
	 * @param extensionPoints
	 *            the list of extension point descriptions
	 */
	public WebBundle(
			String namespace,
			String alias,
			String base,
			List<Map<String, Object>> extensionPoints)
	{
		this.namespace = namespace;
		this.alias = alias;
		this.base = base;
		this.extensionPoints = extensionPoints;
	}

	public String getAlias() {
		return this.alias;
	}

	public String getBase() {
		return this.base;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public List<Map<String, Object>> getExtensionPoints() {
		return this.extensionPoints;
	}
	
	public void setExtensionPoints(List<Map<String, Object>> extensionPoints) {
		this.extensionPoints = extensionPoints;
	}
}
