/*
 * Tests, against the running framework, the page served under /_ajax-modules/<id>/... for an Ajax
 * module. It covers the filled page of the example's module and the 500 answers when a module's
 * handler or required property provider is not registered. It also checks that both modules answer
 * again once the example bundle comes back. Extra modules are registered through the core bundle's
 * own registration service, using classes loaded from that bundle by reflection. Each such
 * registration is undone in a finally block so later tests see the registry as before.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Job 6: the page of the example's Ajax module example.hello (AjaxModuleServlet,
 * resources/ajaxmodule.html).
 */
public class AjaxModulePageTest {

	@Test
	public void domContextParametersHandlerAndRequiredProperty() throws Exception {
		// The segment alice fills the module's {greeting} context parameter and is the last path
		// segment UserPropertyProvider takes as the user; name=bob is what HelloModuleHandler adds
		// as greeted.
		RunningFramework.Response page = get("/_ajax-modules/example.hello/alice?name=bob", "Accept-Language", "en");
		assertEquals(200, page.status);
		assertTrue(page.header("Content-Type").startsWith("text/html"));
		assertModulePage(page.text());
		// a proxy URL becomes the context path of the page's URLs, encoded as a URL
		String proxied = get("/_ajax-modules/example.hello/alice?_proxyURL=/say%22hi").text();
		assertTrue(proxied, proxied.contains("src=\"/say%22hi/web/_js/en/"));
		assertFalse(proxied, proxied.contains("/say\"hi"));
	}

	@Test
	public void handlerThatGoesAndComesBackIsFoundAgain() throws Exception {
		Bundle example = RunningFramework.bundle("net.galbenia.ajax.example.hello");
		// a second module with the example's handler, asked for while the handler is away
		Object sharing = register("test.sharedHandler", "net.galbenia.ajax.example.hello.handler", new String[0]);
		// Stopping the example runs Activator.stop, which unregisters HelloModuleHandler and
		// UserPropertyProvider, so neither module can find its handler.
		example.stop();
		try {
			assertEquals(500, get("/_ajax-modules/example.hello/alice").status);
			assertEquals(500, get("/_ajax-modules/test.sharedHandler").status);
		} finally {
			// Restarting in finally gives later tests the example back even when an assertion
			// above fails.
			example.start();
		}
		try {
			// After the restart a new handler service exists, so these 200s show the handler is
			// looked up again rather than the one from before being kept.
			assertEquals(200, get("/_ajax-modules/example.hello/alice").status);
			assertEquals(200, get("/_ajax-modules/test.sharedHandler").status);
		} finally {
			unregister(sharing);
		}
	}

	/** The module page for the path /alice and the request parameter name=bob. */
	static void assertModulePage(String html) throws Exception {
		assertFalse(html, html.contains("${"));
		assertTrue(html, html.contains("<script type=\"text/javascript\" src=\"/web/_js/en/"));
		assertTrue(html, html.contains("<link type=\"text/css\" rel=\"stylesheet\" href=\"/web/_style/"));
		assertTrue(html, html.contains("net = {galbenia: {ajax: {}}};"));
		// The exact string depends on the key order greeted then greeting in the serialized
		// context map.
		assertTrue(html, html.contains("net.galbenia.ajax._contextMap = eval({\"greeted\":\"bob\",\"greeting\":\"alice\"});"));
		assertTrue(html, html.contains("net.galbenia.ajax._user = \"alice\";"));
		assertTrue(html, html.contains("<div id=\"example.hello\"><div class=\"exampleGreeting\">"));
		assertTrue(html, html.contains("new example.Greeting({id: \"example.hello\"}, \"example.hello\")"));
	}

	@Test
	public void unavailableHandlerOrPropertyProviderIs500() throws Exception {
		// noHandler names a handler id that nothing here registers; noProperty has no handler but
		// one unknown required property id.
		Object noHandler = register("test.noHandler", "no.such.handler", null);
		Object noProperty = register("test.noProperty", null, new String[] {"no.such.property"});
		Object noPropertyList = register("test.noPropertyList", null, null);
		try {
			RunningFramework.Response page = get("/_ajax-modules/test.noHandler");
			assertEquals(500, page.status);
			assertTrue(page.text().contains("Module Handler for ajax module [test.noHandler] is unavailable"));
			page = get("/_ajax-modules/test.noProperty");
			assertEquals(500, page.status);
			assertTrue(page.text().contains("A Required Property Handler [no.such.property] for ajax module [test.noProperty] is unavailable"));
			// a module without a list of required properties needs none
			assertEquals(200, get("/_ajax-modules/test.noPropertyList").status);
		} finally {
			unregister(noHandler);
			unregister(noProperty);
			unregister(noPropertyList);
		}
	}

	/** Registers a module of the widget example.Greeting through the registration service. */
	private static Object register(String id, String handlerId, String[] requiredPropertyIds) throws Exception {
		BundleContext context = RunningFramework.get().getBundleContext();
		Bundle core = RunningFramework.bundle("net.galbenia.ajax");
		Class<?> registrationClass = core.loadClass("net.galbenia.ajax.IJazzAjaxFrameworkRegistration");
		// getAllServiceReferences is used so the reference is returned even if the test's class
		// space differs from the core bundle's; the first one found is taken.
		Object registration = context.getService(context.getAllServiceReferences(registrationClass.getName(), null)[0]);
		Method register = registrationClass.getMethod("registerAjaxModule", core.loadClass("net.galbenia.ajax.model.IAjaxModule"));
		Class<?> module = core.loadClass("net.galbenia.ajax.model.AjaxModule");
		Class<?>[] types = {String.class, String.class, String.class, String.class, String[].class, String[].class};
		// The returned registration object is what unregister later calls unregister() on.
		return register.invoke(registration, module.getConstructor(types).newInstance(id, "", "example.Greeting", handlerId, null, requiredPropertyIds));
	}

	private static void unregister(Object registration) throws Exception {
		RunningFramework.bundle("net.galbenia.ajax").loadClass("net.galbenia.ajax.model.IRegistration").getMethod("unregister").invoke(registration);
	}
}
