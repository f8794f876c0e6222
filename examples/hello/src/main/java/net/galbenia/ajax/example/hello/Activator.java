/*
 * Starts the example: registers the Ajax module handler and the required property provider as
 * OSGi services under the ids that plugin.xml names (service property pluginServiceId), and, as a
 * host application would, DownloadServlet on the HttpService once one is there.
 */
package net.galbenia.ajax.example.hello;

import java.util.Hashtable;

import net.galbenia.ajax.model.IAjaxModuleHandler;
import net.galbenia.ajax.model.IRequiredPropertyProvider;
import net.galbenia.ajax.servlet.DownloadServlet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	/** The handlerId of the example's Ajax module in plugin.xml. */
	public static final String HANDLER_ID = "net.galbenia.ajax.example.hello.handler";

	/** The requiredProperty id of the example's Ajax module in plugin.xml. */
	public static final String USER_PROPERTY_ID = "net.galbenia.ajax.example.hello.user";

	/** Where DownloadServlet answers. */
	public static final String DOWNLOAD_ALIAS = "/example/download";

	private static final String PLUGIN_SERVICE_ID = "pluginServiceId";

	private ServiceRegistration handlerRegistration;

	private ServiceRegistration propertyRegistration;

	private ServiceTracker httpServiceTracker;

	public void start(final BundleContext context) {
		this.handlerRegistration = context.registerService(IAjaxModuleHandler.class.getName(), new HelloModuleHandler(), serviceId(HANDLER_ID));
		this.propertyRegistration = context.registerService(IRequiredPropertyProvider.class.getName(), new UserPropertyProvider(), serviceId(USER_PROPERTY_ID));
		this.httpServiceTracker = new ServiceTracker(context, HttpService.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				HttpService httpService = (HttpService) context.getService(reference);
				try {
					httpService.registerServlet(DOWNLOAD_ALIAS, new DownloadServlet(), null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return httpService;
			}

			public void removedService(ServiceReference reference, Object service) {
				try {
					((HttpService) service).unregister(DOWNLOAD_ALIAS);
				} catch (IllegalArgumentException e) {
					// already gone with the HttpService
				}
				context.ungetService(reference);
			}
		};
		this.httpServiceTracker.open();
	}

	public void stop(BundleContext context) {
		this.httpServiceTracker.close();
		this.propertyRegistration.unregister();
		this.handlerRegistration.unregister();
	}

	private static Hashtable<String, Object> serviceId(String id) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(PLUGIN_SERVICE_ID, id);
		return properties;
	}
}
