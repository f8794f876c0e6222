/*
 * Holds an application id, the ids of its pages and a default page id, all set once through the
 * constructor and read back through getters with no further checks.
 */
package net.galbenia.ajax.model;

public class ApplicationPagesBinding implements IApplicationPagesBinding {
	
	private String applicationId = null;
	private String[] pageIds = null;
	private String defaultPageId = null;
	
	/**
	 * Leaves every field null, so each getter then returns null.
	 */
	public ApplicationPagesBinding(){};
	
	public ApplicationPagesBinding(String applicationId, String[] pageIds, String defaultPageId){
		this.applicationId = applicationId;
		this.pageIds = pageIds;
		this.defaultPageId = defaultPageId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String[] getPageIds() {
		return pageIds;
	}

	public String getDefaultPageId() {
		return defaultPageId;
	}

}
