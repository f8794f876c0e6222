/*
 * Tests the cross-server path of the core web bundle. A GET gives a plain-text list of the web
 * bundles, with a namespace line and an alias line for each. POSTs carry a JSON list of what the
 * calling page already has, and the answer holds only what is missing.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static net.galbenia.ajax.launcher.RunningFramework.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: the cross-server path of the core web bundle lists the web bundles and sends another
 * server's page the modules and CSS it lacks.
 */
public class CrossServerTest {

	private static final String CROSS_SERVER = "/web/net.galbenia.ajax/_cross-server";

	@Test
	public void listsBundlesAndSendsOnlyWhatTheClientLacks() throws Exception {
		RunningFramework.Response list = get(CROSS_SERVER);
		assertTrue(list.header("Content-Type").startsWith("text/plain"));
		assertTrue(list.text(), list.text().contains("namespace = net.galbenia.ajax.example.hello\n") && list.text().contains("alias = example\n"));

		// The body lists modules the client already has, so the answer must carry
		// example.util.format before example.Greeting and none of dijit._Widget.
		RunningFramework.Response module = request("POST", CROSS_SERVER + "/loadmodule/example.Greeting", "[\"dijit._Widget\", \"dijit._Templated\", \"dojo.i18n\"]");
		assertEquals(200, module.status);
		String code = module.text();
		assertTrue(code, code.indexOf("dojo.provide(\"example.util.format\")") < code.indexOf("dojo.provide(\"example.Greeting\")"));
		assertFalse(code, code.contains("dijit/_Widget"));

		// The client already has common.css, so only format.css is sent, both as CSS text and
		// under u.
		RunningFramework.Response css = request("POST", CROSS_SERVER + "/loadcss/example.util.format?urlprefix=http://other", "[\"/net.galbenia.ajax.example.hello/resources/css/common.css\"]");
		assertEquals(200, css.status);
		assertTrue(css.text(), css.text().contains("\"rc\" : 1") && css.text().contains(".exampleFormatted") && css.text().contains("\"u\" : [ \"/net.galbenia.ajax.example.hello/resources/css/format.css\" ]"));
		assertFalse(css.text(), css.text().contains("exampleGreetingText"));
	}
}
