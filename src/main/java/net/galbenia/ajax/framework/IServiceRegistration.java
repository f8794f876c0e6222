/*
 * Handle to a looked-up service, giving its object, availability, name and id.
 */
package net.galbenia.ajax.framework;

public interface IServiceRegistration {
	
	public Object getService();

	public boolean isAvailable();

	public String getServiceName();

	public String getId();

}
