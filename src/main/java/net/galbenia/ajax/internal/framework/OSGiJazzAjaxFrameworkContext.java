/*
 * Implements the framework context on OSGi. Servlets are registered with the HttpService passed
 * in, web bundles are matched to installed bundles by symbolic name, and data files come from the
 * BundleContext. Service registrations are cached by id in a map guarded by lock. getService
 * creates at most one registration per id. ungetService removes and releases a registration, and
 * so does an UNREGISTERING event whose service carries that id in its pluginServiceId property.
 * start must run before those events arrive, and stop detaches the listener; sync only delegates
 * to the registry strategy.
 */
package net.galbenia.ajax.internal.framework;

import java.io.File;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.framework.IServiceRegistration;
import net.galbenia.ajax.internal.javascript.JavaScriptUtils;
import net.galbenia.ajax.internal.registry.ClientLocalizingRegistryStrategy;
import net.galbenia.ajax.model.IWebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class OSGiJazzAjaxFrameworkContext implements IJazzAjaxFrameworkContext, ServiceListener, ServiceTrackerCustomizer {

	private static Log logger = LogFactory.getLog(OSGiJazzAjaxFrameworkContext.class);

	/**
	 * Service property read in serviceChanged to tie an unregistering OSGi service back to a
	 * cached registration id.
	 */
	private static final String PLUGIN_SERVICE_ID = "pluginServiceId"; //$NON-NLS-1$

	private BundleContext context = null;

	private HttpService httpService = null;

	/**
	 * Keyed by registration id; every read and write happens inside synchronized(lock), because
	 * request threads and framework event threads both touch it.
	 */
	private Map<String, OSGiServiceRegistration> serviceRegistrations = null;

	private Object lock = new Object();

	private ClientLocalizingRegistryStrategy registryStrategy = null;

	public OSGiJazzAjaxFrameworkContext(BundleContext context, HttpService httpService, ClientLocalizingRegistryStrategy registryStrategy) {
		this.context = context;
		this.httpService = httpService;
		this.registryStrategy = registryStrategy;
		this.serviceRegistrations = new HashMap<String, OSGiServiceRegistration>();
	}
	
	/**
	 * Added without a filter, so serviceChanged receives events for every service in the framework
	 * and must pick out the relevant ones itself.
	 */
	public void start(){
		this.context.addServiceListener(this);
	}
	
	public void stop(){
		this.context.removeServiceListener(this);
	}

	/**
	 * Already-internal bundles are returned unchanged; otherwise the result is null when no
	 * installed bundle's symbolic name equals the namespace.
	 */
	public IInternalWebBundle createInternalWebBundle(IWebBundle webBundle) {
		if(webBundle instanceof IInternalWebBundle)
			return (IInternalWebBundle) webBundle;
		OSGiWebBundle internalWebBundle = null;
		Bundle bundle = findBundle(webBundle.getNamespace());
		if (bundle != null) {
			internalWebBundle = new OSGiWebBundle(webBundle, bundle, this.context);
		}
		return internalWebBundle;
	}

	public IInternalWebBundle createEmptyWebBundle() {
		return new OSGiWebBundle(this.context);
	}

	/**
	 * Failures are logged and reported as false instead of thrown. Passing a null HttpContext
	 * makes the HttpService use its default context.
	 */
	public boolean registerServlet(String alias, HttpServlet servlet, Dictionary initparams) {
		boolean successful = false;
		try {
			this.httpService.registerServlet(alias, servlet, initparams, null);
			successful = true;
		}
		catch (ServletException e) {
			logger.error(new StringBuilder("ServletException while registering servlet for alias [").append(alias).append(']').toString(), e); //$NON-NLS-1$
		}
		catch (NamespaceException e) {
			logger.error(new StringBuilder("NamespaceException while registering servlet for alias [").append(alias).append(']').toString(), e); //$NON-NLS-1$
		}

		return successful;
	}

	/**
	 * Always reports true; any exception from unregister is not caught here.
	 */
	public boolean unregisterServlet(String alias) {
		this.httpService.unregister(alias);
		return true;
	}

	public File getDataFile(String filename) {
		return this.context.getDataFile(filename);
	}

	/**
	 * Adopts the first HttpService it sees and keeps it while the field is non-null; every service
	 * is still obtained and returned.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = this.context.getService(reference);
		if (service instanceof HttpService && this.httpService == null) {
			this.httpService = (HttpService) service;
		}

		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	/**
	 * Clearing the field lets a later addingService install a replacement HttpService.
	 */
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof HttpService) {
			this.httpService = null;
		}
	}

	/**
	 * serviceName is used only when a new registration is created. A second call with id "a"
	 * returns the cached object, whatever name it passes.
	 */
	public IServiceRegistration getService(String serviceName, String id) {
		OSGiServiceRegistration serviceRegistration = null;

		synchronized (this.lock) {
			serviceRegistration = this.serviceRegistrations.get(id);

			if (serviceRegistration == null) {
				serviceRegistration = new OSGiServiceRegistration(serviceName, id, this.context);
				this.serviceRegistrations.put(id, serviceRegistration);
			}
		}

		return serviceRegistration;
	}

	/**
	 * Removal is by the registration's id, so a second call, or a call for an id already released
	 * by serviceChanged, finds nothing and does not unget again.
	 */
	public void ungetService(IServiceRegistration serviceRegistration) {
		synchronized (this.lock) {
			OSGiServiceRegistration registration = this.serviceRegistrations.remove(serviceRegistration.getId());
			if(registration != null)
				registration.unget();
		}
	}

	public void serviceChanged(ServiceEvent event) {
		// Only UNREGISTERING events matter; services without a pluginServiceId property are
		// ignored. The property must be a String, or the cast throws.
		if (event.getType() == ServiceEvent.UNREGISTERING) {
			String id = (String) event.getServiceReference().getProperty(PLUGIN_SERVICE_ID);

			if (id != null) {
				synchronized (this.lock) {
					// The check and the removal run under the same lock as getService and
					// ungetService, so each registration is ungot exactly once.
					if (this.serviceRegistrations.containsKey(id)) {
						OSGiServiceRegistration registration = this.serviceRegistrations.remove(id);
						registration.unget();
					}
				}
			}
		}
	}

	public void sync() {
		this.registryStrategy.sync();
	}

	/**
	 * Linear scan over all installed bundles; the first exact symbolic-name match wins.
	 */
	private Bundle findBundle(String namespace) {
		return JavaScriptUtils.getBundle(namespace, this.context);
	}

}
