/*
 * Installs a throwaway bundle that holds the registration probe, a script and a stylesheet, then
 * runs the probe's register step inside that bundle. It then checks over HTTP that the web
 * bundle's file, the application, the module and its alias each answer 200. After the probe's
 * unregister step, all four must answer 404. The bundle is started before its class is loaded
 * through it, so the probe runs with its own BundleContext.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;

import net.galbenia.ajax.launcher.probe.RegistrationProbe;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 9: a bundle registers, finds and unregisters its own parts through the OSGi services.
 */
public class RegistrationApiTest {

	@Test
	public void aBundleRegistersFindsAndUnregistersItsParts() throws Exception {
		// The nested Registering interface is named as a string containing "$", so TestBundles
		// copies its class file under its own path beside the probe.
		Bundle bundle = TestBundles.install("Bundle-SymbolicName: test.api\nBundle-Version: 1.0.0\nImport-Package: net.galbenia.ajax, net.galbenia.ajax.model, org.osgi.framework",
				RegistrationProbe.class, RegistrationProbe.class.getName() + "$Registering",
				"resources/Main.js", "dojo.provide(\"api.Main\");\napi.Main = function(){};\n",
				"resources/main.css", ".apiMain { color: red; }\n");
		bundle.start();
		Class<?> probe = bundle.loadClass(RegistrationProbe.class.getName());
		// The report has eight "true" values, one for find and getAll of each kind. After the bar
		// come four refused duplicates, two registrations that answered null, and one CSS binding
		// still held.
		assertEquals("true true true true true true true true | refused refused refused refused null null 1", probe.getMethod("register").invoke(null));
		assertEquals(200, get("/web/api/Main.js").status);
		assertEquals(200, get("/apiapp").status);
		// The module answers under the framework's own /_ajax-modules path and also under the
		// /apimodule alias that the probe registered.
		assertEquals(200, get("/_ajax-modules/test.api.module/bob").status);
		assertEquals(200, get("/apimodule/bob").status);
		probe.getMethod("unregister").invoke(null);
		assertEquals(404, get("/web/api/Main.js").status);
		assertEquals(404, get("/apiapp").status);
		assertEquals(404, get("/_ajax-modules/test.api.module/bob").status);
		assertEquals(404, get("/apimodule/bob").status);
		// Uninstalling removes the test bundle, so later test classes see only the launcher's
		// bundles.
		bundle.uninstall();
	}
}
