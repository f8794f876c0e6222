/*
 * Installs test bundles made at runtime from a manifest and named files, starts them and waits for
 * their URLs to answer. It then uninstalls them and checks that each registration goes away. await
 * retries a path until it gives the expected status, so the checks do not depend on exactly when a
 * registration lands.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static net.galbenia.ajax.launcher.TestBundles.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 10: a bundle installed while the framework runs is registered from its plugin.xml, and
 * removed again when it is uninstalled.
 */
public class BundlesComingAndGoingTest {

	@Test
	public void aBundleInstalledLaterComesAndGoes() throws Exception {
		// The plugin.xml declares a web bundle alias later, an application at /laterapp, a module
		// whose path info fills {name}, and a page with cssUri /later.css.
		Bundle bundle = TestBundles.install("Bundle-SymbolicName: test.later;singleton:=true\nBundle-Version: 1.0.0",
				"plugin.xml", "<?xml version=\"1.0\"?><plugin>"
						+ "<extension point=\"net.galbenia.ajax.webBundles\"><alias value=\"later\"/></extension>"
						+ "<extension point=\"net.galbenia.ajax.applications\" id=\"app\"><application alias=\"/laterapp\" jsclass=\"later.Main\"/></extension>"
						+ "<extension point=\"net.galbenia.ajax.ajaxModules\"><ajaxModule id=\"test.later.module\" widgetClass=\"later.Main\" internalPathInfo=\"/{name}\"/></extension>"
						+ "<extension point=\"net.galbenia.ajax.pages\"><page id=\"test.later.page\" widget=\"later.Main\" cssUri=\"/later.css\"/></extension>"
						+ "</plugin>",
				"resources/Main.js", "dojo.provide(\"later.Main\");\nlater.Main = function(){};\n",
				"resources/later.css", ".laterMain { color: red; }\n");
		bundle.start();
		assertEquals(200, await("/web/later/Main.js", 200));
		assertEquals(200, await("/laterapp", 200));
		assertEquals(200, await("/_ajax-modules/test.later.module/bob", 200));
		// /web/_js sends the page's cssUri under the web bundle's base, and the CSS module map
		String js = get("/web/_js/en/0/" + SavedGraph.index("example.Greeting")).text();
		// The page's cssUri is rewritten under the bundle's base /test.later/resources/, and the
		// same path appears in the CSS module map.
		assertTrue(js.contains("\"cssUri\":\"/test.later/resources/later.css\"") && js.contains("\"u\":\"/test.later/resources/later.css\""));
		bundle.uninstall();
		assertEquals(404, await("/web/later/Main.js", 404));
		assertEquals(404, await("/laterapp", 404));
		assertEquals(404, await("/_ajax-modules/test.later.module/bob", 404));
		// After uninstall the aggregate no longer names anything under /test.later/.
		assertFalse(get("/web/_js/en/0/" + SavedGraph.index("example.Greeting")).text().contains("/test.later/"));
	}

	/** A page, an application and a module whose registration failed do not stop the rest going. */
	@Test
	public void partsThatFailedToRegisterDoNotKeepTheRest() throws Exception {
		// A page, an application and one module all name the unknown widget failed.Unknown, beside
		// a module on example.Greeting with the alias /failed-module.
		Bundle bundle = TestBundles.install("Bundle-SymbolicName: test.failed;singleton:=true\nBundle-Version: 1.0.0",
				"plugin.xml", "<?xml version=\"1.0\"?><plugin>"
						+ "<extension point=\"net.galbenia.ajax.webBundles\"/>"
						+ "<extension point=\"net.galbenia.ajax.pages\"><page id=\"test.failed.page\" widget=\"failed.Unknown\"/></extension>"
						+ "<extension point=\"net.galbenia.ajax.applications\" id=\"app\"><application alias=\"/failedapp\" jsclass=\"failed.Unknown\"/></extension>"
						+ "<extension point=\"net.galbenia.ajax.ajaxModules\"><ajaxModule id=\"test.failed.module\" widgetClass=\"example.Greeting\"/><ajaxModule id=\"test.failed.unknown\" widgetClass=\"failed.Unknown\"/></extension>"
						+ "<extension point=\"net.galbenia.ajax.ajaxModuleAliases\"><ajaxModuleAlias id=\"test.failed.module\" alias=\"/failed-module\"/></extension>"
						+ "</plugin>");
		bundle.start();
		// The alias answers even though the other parts of the same plugin.xml failed.
		assertEquals(200, await("/failed-module", 200));
		bundle.uninstall();
		// Uninstalling removes the alias as well.
		assertEquals(404, await("/failed-module", 404));
	}
}
