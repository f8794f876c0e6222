package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static net.galbenia.ajax.launcher.TestBundles.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 10: a bundle installed while the framework runs is registered from its plugin.xml, and
 * removed again when it is uninstalled.
 */
public class BundlesComingAndGoingTest {

	@Test
	public void aBundleInstalledLaterComesAndGoes() throws Exception {
		Bundle bundle = TestBundles.install("Bundle-SymbolicName: test.later;singleton:=true\nBundle-Version: 1.0.0",
				"plugin.xml", "<?xml version=\"1.0\"?><plugin>"
						+ "<extension point=\"net.galbenia.ajax.webBundles\"><alias value=\"later\"/></extension>"
						+ "<extension point=\"net.galbenia.ajax.applications\" id=\"app\"><application alias=\"/laterapp\" jsclass=\"later.Main\"/></extension>"
						+ "<extension point=\"net.galbenia.ajax.ajaxModules\"><ajaxModule id=\"test.later.module\" widgetClass=\"later.Main\" internalPathInfo=\"/{name}\"/></extension>"
						+ "</plugin>",
				"resources/Main.js", "dojo.provide(\"later.Main\");\nlater.Main = function(){};\n");
		bundle.start();
		assertEquals(200, await("/web/later/Main.js", 200));
		assertEquals(200, await("/laterapp", 200));
		assertEquals(200, await("/_ajax-modules/test.later.module/bob", 200));
		bundle.uninstall();
		assertEquals(404, await("/web/later/Main.js", 404));
		assertEquals(404, await("/laterapp", 404));
		assertEquals(404, await("/_ajax-modules/test.later.module/bob", 404));
	}
}
