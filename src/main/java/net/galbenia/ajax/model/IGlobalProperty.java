/*
 * A global property identified only by its id string.
 */
package net.galbenia.ajax.model;

public interface IGlobalProperty {
	public String getId();
}
