/*
 * Uses the shared running framework to check four things: the Dojo script is served, a style
 * aggregate with no module indexes is served, the cross-server descriptor answers as JSON for the
 * framework's namespace, and the registry service is published.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the framework starts in Equinox beside the HttpService and registers its servlets.
 */
public class StartTest {

	@Test
	public void startsAndServesDojoStyleAndCrossServer() throws Exception {
		RunningFramework.Response dojo = get("/web/dojo/dojo.js");
		assertEquals(200, dojo.status);
		assertTrue(dojo.text().contains("Dojo Foundation"));

		// The version is 0 and the index list after the slash is empty. importDojoCSS brings in
		// Dojo's CSS, which is where "body" comes from.
		RunningFramework.Response style = get("/web/_style/0/?importDojoCSS=true");
		assertEquals(200, style.status);
		assertTrue(style.header("Content-Type").startsWith("text/css"));
		assertTrue(style.text().contains("body"));

		RunningFramework.Response crossServer = get("/web/net.galbenia.ajax/_cross-server", "Accept", "text/json");
		assertEquals(200, crossServer.status);
		assertTrue(crossServer.text(), crossServer.text().contains("\"namespace\" : \"net.galbenia.ajax\""));

		// getAllServiceReferences gives null when nothing is registered under that name, so a
		// non-null result shows the registry interface is published.
		assertNotNull(RunningFramework.get().getBundleContext().getAllServiceReferences("net.galbenia.ajax.IJazzAjaxFrameworkRegistry", null));
	}
}
