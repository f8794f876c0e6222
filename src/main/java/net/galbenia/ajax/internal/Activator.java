/*
 * Starts the framework once an HttpService is there, whichever bundle starts first: the registry
 * reader, the OSGi framework context and the registration service are created and started, and
 * the service is published as IJazzAjaxFrameworkRegistration and IJazzAjaxFrameworkRegistry.
 * Losing the HttpService, or stopping the bundle, undoes it in reverse.
 */
package net.galbenia.ajax.internal;

import net.galbenia.ajax.IJazzAjaxFrameworkRegistration;
import net.galbenia.ajax.IJazzAjaxFrameworkRegistry;
import net.galbenia.ajax.internal.framework.OSGiJazzAjaxFrameworkContext;
import net.galbenia.ajax.internal.registry.WebUIRegistryReader;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator is its own HttpService tracker customizer. The fields below hold one running
 * framework: addingService sets them together and removedService tears them down. A non-null
 * frameworkContext means the framework is running.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

	private BundleContext bundleContext = null;

	private ServiceTracker httpServiceTracker = null;

	private WebUIRegistryReader reader = null;

	private OSGiJazzAjaxFrameworkContext frameworkContext = null;

	private JazzAjaxFrameworkServiceImpl jazzAjaxFrameworkService = null;

	private ServiceRegistration registrationService = null;

	private ServiceRegistration registryService = null;

	public void start(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		// open() calls addingService for an HttpService that is already registered, so it does not
		// matter whether this bundle or the HTTP bundle starts first.
		this.httpServiceTracker = new ServiceTracker(bundleContext, HttpService.class.getName(), this);
		this.httpServiceTracker.open();
	}

	public void stop(BundleContext bundleContext) {
		// close() calls removedService for each tracked service, so stopping the bundle takes the
		// same teardown path as losing the HttpService.
		this.httpServiceTracker.close();
	}

	/**
	 * The first HttpService starts the framework; others are not tracked while it runs.
	 */
	public synchronized Object addingService(ServiceReference reference) {
		// Returning null tells the tracker to ignore this reference, so removedService is never
		// called for a second HttpService.
		if (this.frameworkContext != null)
			return null;
		this.reader = new WebUIRegistryReader();
		// The context is built with the reader's registry strategy. The context then takes the
		// HttpService and starts before the service is started on it, and the reader starts only
		// after both.
		this.frameworkContext = new OSGiJazzAjaxFrameworkContext(this.bundleContext, null, this.reader.getRegistryStrategy());
		Object httpService = this.frameworkContext.addingService(reference);
		this.frameworkContext.start();
		this.jazzAjaxFrameworkService = new JazzAjaxFrameworkServiceImpl();
		this.jazzAjaxFrameworkService.start(this.frameworkContext);
		// The reader is given the same service object for both of its service parameters.
		this.reader.start(this.bundleContext, this.jazzAjaxFrameworkService, this.jazzAjaxFrameworkService);
		this.registrationService = this.bundleContext.registerService(IJazzAjaxFrameworkRegistration.class.getName(), this.jazzAjaxFrameworkService, null);
		// One object is published under both interface names.
		this.registryService = this.bundleContext.registerService(IJazzAjaxFrameworkRegistry.class.getName(), this.jazzAjaxFrameworkService, null);
		// The tracker keeps the returned object and passes it back to modifiedService and
		// removedService.
		return httpService;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		this.frameworkContext.modifiedService(reference, service);
	}

	/**
	 * Runs in reverse of addingService. The two services are withdrawn first, so other bundles
	 * stop reaching them before the reader, the service and the context stop. Clearing
	 * frameworkContext lets a later HttpService start the framework again.
	 */
	public synchronized void removedService(ServiceReference reference, Object service) {
		this.registryService.unregister();
		this.registrationService.unregister();
		this.reader.stop();
		this.jazzAjaxFrameworkService.stop();
		this.frameworkContext.stop();
		this.frameworkContext.removedService(reference, service);
		this.bundleContext.ungetService(reference);
		this.frameworkContext = null;
	}
}
