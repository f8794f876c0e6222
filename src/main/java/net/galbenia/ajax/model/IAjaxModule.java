package net.galbenia.ajax.model;

/**
 * An IAjaxModule object is a logical abstraction of an Ajax unit of work.
 * An Ajax request is made to the server for the module, the request is processed and 
 * a response is created that can find its way to its destined widget on the client.
 *
 */
public interface IAjaxModule {
	//The module's id
	public String getId();
	//The module path info
	public String getInternalPathInfo();
	//The JavaScript widget responsible for processing the module response
	public String getWidgetClass();
	//The handler responsible for processing the module request
	public String getHandlerId();
	//The CSS modules to include
	public String[] getCSSModuleURIs();
	//The global properties required for the module to operate
	public String[] getRequiredPropertyIds();
}
