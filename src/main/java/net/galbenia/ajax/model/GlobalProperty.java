/*
 * Wraps a single id, fixed at construction, as the whole property.
 */
package net.galbenia.ajax.model;

public class GlobalProperty implements IGlobalProperty {
	
	private String id = null;
	
	public GlobalProperty(String id){
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

}
