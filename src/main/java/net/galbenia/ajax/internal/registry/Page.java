/*
 * Holds one page's registration data as public fields set by the constructor, with no checks;
 * having no equals or hashCode, instances compare by identity.
 */
package net.galbenia.ajax.internal.registry;

/**
 * Page information. 
 */
public class Page {
    
    private static final long serialVersionUID = 1L;
    
    
	public String namespace = null;
	public String id = null;
	public String widget = null;
	public String name = null;
	public String defaultAction = null;
	public String[] actions = null;	
	public String[] resourcePatterns = null;
	public String[] applicationScopes = null;
	
	public Page(String namespace, String id, String widget, String name, String defaultAction, String[] actions, String[] resourcePatterns, String[] applicationScopes){
		this.namespace = namespace;
		this.id = id;
		this.widget = widget;
		this.name = name;
		this.defaultAction = defaultAction;
		// The arrays are stored by reference, so a caller's later changes to them show through
		// here.
		this.actions = actions;
		this.resourcePatterns = resourcePatterns;
		this.applicationScopes = applicationScopes;
	}

}
