/*
 * Runs inside test.api's class loader, so FrameworkUtil resolves the test bundle and the framework
 * services are reached as that bundle. register keeps every IRegistration handle in a static list
 * and returns a report string whose layout RegistrationApiTest compares word for word. unregister
 * releases those handles, so it must come after register. The static list is the only state shared
 * between the two calls.
 */
package net.galbenia.ajax.launcher.probe;

import java.util.ArrayList;
import java.util.List;

import net.galbenia.ajax.IJazzAjaxFrameworkRegistration;
import net.galbenia.ajax.IJazzAjaxFrameworkRegistry;
import net.galbenia.ajax.JazzAjaxFrameworkException;
import net.galbenia.ajax.model.AjaxApplication;
import net.galbenia.ajax.model.AjaxApplicationPage;
import net.galbenia.ajax.model.AjaxModule;
import net.galbenia.ajax.model.AjaxModuleAlias;
import net.galbenia.ajax.model.ApplicationPagesBinding;
import net.galbenia.ajax.model.CSSBinding;
import net.galbenia.ajax.model.CSSBindingSet;
import net.galbenia.ajax.model.GlobalProperty;
import net.galbenia.ajax.model.ICSSBinding;
import net.galbenia.ajax.model.IRegistration;
import net.galbenia.ajax.model.WebBundle;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs inside the test bundle test.api: uses the registration API the way another bundle does.
 */
public class RegistrationProbe {

	/**
	 * Static because the test calls both methods reflectively, with no instance. Register adds the
	 * handles here, and unregister empties the list.
	 */
	private static final List<IRegistration<?>> registrations = new ArrayList<IRegistration<?>>();

	/**
	 * Looks up the first reference for the interface name through the probe's own bundle context
	 * and returns that service object.
	 */
	private static Object service(Class<?> type) {
		BundleContext context = FrameworkUtil.getBundle(RegistrationProbe.class).getBundleContext();
		return context.getService(context.getServiceReference(type.getName()));
	}

	/**
	 * Registers one of each kind and reports, for each, whether find and getAll give it back, then
	 * how the rules answer a duplicate or an unknown widget class.
	 */
	public static String register() throws Exception {
		IJazzAjaxFrameworkRegistration registration = (IJazzAjaxFrameworkRegistration) service(IJazzAjaxFrameworkRegistration.class);
		IJazzAjaxFrameworkRegistry registry = (IJazzAjaxFrameworkRegistry) service(IJazzAjaxFrameworkRegistry.class);
		// The test later fetches /web/api/Main.js, which this web bundle serves from the bundle's
		// resources/Main.js.
		WebBundle webBundle = new WebBundle("test.api", "api", "/resources");
		registrations.add(registration.registerWebBundle(webBundle));
		// An application at /apiapp whose main class is api.Main, the class provided by
		// resources/Main.js.
		registrations.add(registration.registerAjaxApplication(new AjaxApplication("test.api.app", "/apiapp", "api.Main", null, null, null)));
		registrations.add(registration.registerAjaxApplicationPage(new AjaxApplicationPage("test.api.page", "api.Main", "Page", null, new String[0], new String[0], new String[0], null)));
		// The pattern /{name} lets /_ajax-modules/test.api.module/bob match with bob as the name.
		registrations.add(registration.registerAjaxModule(new AjaxModule("test.api.module", "/{name}", "api.Main", null, new String[0], new String[0])));
		// Binds resources/main.css to api.Main through the test.api bundle's "/" root.
		registrations.add(registration.registerCSSBindingSet(new CSSBindingSet("test.api.css", "test.api", "/", new ICSSBinding[] { new CSSBinding("api.Main", new String[] { "main.css" }) }, new String[0])));
		// Binds the application to its one page and also makes that page the default.
		registrations.add(registration.registerApplicationPagesBinding(new ApplicationPagesBinding("test.api.app", new String[] { "test.api.page" }, "test.api.page")));
		registrations.add(registration.registerGlobalProperty(new GlobalProperty("test.api.property")));
		registrations.add(registration.registerAjaxModuleAlias(new AjaxModuleAlias("test.api.module", "/apimodule")));
		StringBuilder report = new StringBuilder();
		// Only the web bundle is compared by identity with the registered object. The other kinds
		// are checked only by whether getAll contains what find returns.
		report.append(registry.findWebBundle("test.api") == webBundle && registry.getAllWebBundles().contains(webBundle)).append(' ');
		report.append(registry.getAllAjaxApplications().contains(registry.findAjaxApplication("test.api.app"))).append(' ');
		report.append(registry.getAllAjaxApplicationPages().contains(registry.findAjaxApplicationPage("test.api.page"))).append(' ');
		report.append(registry.getAllAjaxModules().contains(registry.findAjaxModule("test.api.module"))).append(' ');
		report.append(registry.getAllCSSBindingSets().contains(registry.findCSSBindingSet("test.api.css"))).append(' ');
		report.append(registry.getAllApplicationPagesBindings().contains(registry.findApplicationPagesBinding("test.api.app"))).append(' ');
		report.append(registry.getAllGlobalProperties().contains(registry.findGlobalProperty("test.api.property"))).append(' ');
		// An alias is looked up by its path, /apimodule, not by the module's id.
		report.append(registry.getAllAjaxModuleAlias().contains(registry.findAjaxModuleAlias("/apimodule"))).append(" |");
		// The four duplicates reuse the web bundle id, the property name, the alias and the
		// application's pages binding. Each is expected to throw and be reported as refused.
		report.append(refused(() -> registration.registerWebBundle(new WebBundle("test.api", "api2", "/resources"))));
		report.append(refused(() -> registration.registerGlobalProperty(new GlobalProperty("test.api.property"))));
		report.append(refused(() -> registration.registerAjaxModuleAlias(new AjaxModuleAlias("test.api.module", "/apimodule"))));
		report.append(refused(() -> registration.registerApplicationPagesBinding(new ApplicationPagesBinding("test.api.app", new String[0], null))));
		// The application's main class api.Unknown exists in no script. The registration's result
		// is appended, and the test expects it to print null.
		report.append(' ').append(registration.registerAjaxApplication(new AjaxApplication("test.api.unknown", "/apiunknown", "api.Unknown", null, null, null)));
		// A second binding set reuses the id test.api.css but holds no bindings. Its result is
		// appended too, and the length read next shows which set the registry kept (the test
		// expects 1).
		report.append(' ').append(registration.registerCSSBindingSet(new CSSBindingSet("test.api.css", "test.api", "/", new ICSSBinding[0], new String[0])));
		report.append(' ').append(registry.findCSSBindingSet("test.api.css").getCSSBindings().length);
		return report.toString();
	}

	private interface Registering {
		Object run() throws JazzAjaxFrameworkException;
	}

	/**
	 * Only JazzAjaxFrameworkException counts as a refusal; any other exception passes out of
	 * register. The leading space separates the words in the report.
	 */
	private static String refused(Registering registering) {
		try {
			registering.run();
			return " accepted";
		} catch (JazzAjaxFrameworkException e) {
			return " refused";
		}
	}

	/**
	 * Releases the handles in the order they were made, then clears the list so a later register
	 * starts empty.
	 */
	public static void unregister() {
		for (IRegistration<?> registration : registrations) {
			registration.unregister();
		}
		registrations.clear();
	}
}
