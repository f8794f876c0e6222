/*
 * Holds one OSGi service found by interface name and a pluginServiceId property equal to the given
 * id. The constructor tries the lookup at once, and getService repeats it on every call until a
 * service is obtained; after that the cached object is returned and available is true. unget,
 * called by the framework context, releases the service back to OSGi and clears the cache, so the
 * next getService looks it up again.
 */
package net.galbenia.ajax.internal.framework;

import net.galbenia.ajax.framework.IServiceRegistration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OSGiServiceRegistration implements IServiceRegistration {
	
	private static final String PLUGIN_SERVICE_ID = "pluginServiceId";
	
	private ServiceReference serviceReference = null;
	private BundleContext context = null;
	private Object service = null;
	private boolean available = false;
	private String serviceName = null;
	private String id = null;
	
	public OSGiServiceRegistration(String serviceName, String id, BundleContext context){
		super();
		this.serviceName = serviceName;
		this.id = id;
		this.context = context;
		getService();
	}	
	
	public Object getService(){
		
		if(this.service == null){
			try {
				// The filter has the form (pluginServiceId=<escaped id>); when several services
				// match, the first reference returned is used.
				ServiceReference[] sr = this.context.getServiceReferences(this.serviceName, '('+PLUGIN_SERVICE_ID+'='+escapeFilterValue(id)+')');
				if(sr != null){
					this.serviceReference = sr[0];
					this.service = context.getService(serviceReference);
					if(this.service != null){
						this.available = true;
					}
				}
			} catch (InvalidSyntaxException e) {
				// On a filter syntax error the stack trace is printed and getService returns null.
				e.printStackTrace();
			}
		
		}
		return this.service;
	}

	/*
	 * Escape the characters that have a special meaning in an LDAP filter value
	 */
	private static String escapeFilterValue(String value){
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			// The backslash is escaped as well, so an id such as "a*(b)" becomes "a\*\(b\)" and is
			// matched literally rather than as a wildcard or a group.
			if(c == '\\' || c == '*' || c == '(' || c == ')'){
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * @return the available
	 */
	public boolean isAvailable() {
		return available;
	}
	
	boolean unget(){
		this.available = false;
		this.service = null;
		boolean released = this.context.ungetService(this.serviceReference);
		this.serviceReference = null;
		return released;
	}	

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
}
