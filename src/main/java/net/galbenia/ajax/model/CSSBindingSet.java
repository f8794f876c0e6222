/*
 * Groups an array of CSS bindings under an id, a web bundle id and a path, together with a
 * separate array of common CSS module paths. Values are set only through the constructor and read
 * back through getters.
 */
package net.galbenia.ajax.model;

public class CSSBindingSet implements ICSSBindingSet {
	
	private String id = null;
	private String webBundleId = null;
	private ICSSBinding[] cssBindings = null;
	private String path = null;;
	private String[] cssCommonModulePaths = null;
	
	/**
	 * Every field stays null with this constructor.
	 */
	public CSSBindingSet(){}
	
	/**
	 * The argument order differs from the field order: path comes before cssBindings.
	 */
	public CSSBindingSet(String id, String webBundleId, String path, ICSSBinding[] cssBindings, String[] cssCommonModulePaths){
		this.id = id;
		this.webBundleId = webBundleId;
		this.path = path;
		this.cssBindings = cssBindings;
		this.cssCommonModulePaths = cssCommonModulePaths;
	}

	public String getId() {
		return id;
	}

	public String getWebBundleId() {
		return webBundleId;
	}

	public ICSSBinding[] getCSSBindings() {
		return cssBindings;
	}

	public String[] getCSSCommonModulePaths() {
		return cssCommonModulePaths;
	}
	
	public String getPath() {
		return path;
	}

}
