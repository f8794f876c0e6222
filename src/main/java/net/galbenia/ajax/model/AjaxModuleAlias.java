/*
 * Pairs a module id with an alias; both are set only by the constructor and read back through the
 * two getters.
 */
package net.galbenia.ajax.model;

public class AjaxModuleAlias implements IAjaxModuleAlias {

	private String id = null;

	private String alias = null;

	public AjaxModuleAlias(String id, String alias) {
		this.id = id;
		this.alias = alias;
	}

	public String getAlias() {
		return this.alias;
	}

	public String getId() {
		return this.id;
	}

}
