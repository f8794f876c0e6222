/*
 * Tests the example application page at /hello on the running server. It checks that the template
 * is filled and that the script and stylesheet URLs it names answer. It also covers debug mode's
 * per-module includes, right-to-left output for Arabic, the status handler's 503, and a
 * conditional GET that gives 304.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the example's application page at /hello (AjaxApplicationServlet, resources/template.html).
 */
public class ApplicationPageTest {

	@Test
	public void everyFragmentFilledWithScriptAndStyleThatAnswer() throws Exception {
		RunningFramework.Response page = get("/hello", "Accept-Language", "en");
		assertEquals(200, page.status);
		assertTrue(page.header("Content-Type").startsWith("text/html"));
		String html = page.text();
		assertFalse(html, html.contains("${"));
		assertTrue(html, html.contains("<html >"));
		assertTrue(html, html.contains("href=\"/web/example/images/blue.png\""));
		assertTrue(html, html.contains("net = {galbenia: {ajax: {}}};"));
		assertTrue(html, html.contains("djConfig = {baseUrl: \"/web/dojo/\", isDebug: false, async: false};"));
		// /hello has no further path info, so UserPropertyProvider falls back to guest.
		assertTrue(html, html.contains("net.galbenia.ajax._user = \"guest\";"));
		assertTrue(html, html.contains("<div id=\"loading\">Loading</div>"));
		assertTrue(html, html.contains("<noscript>Javascript is either disabled"));
		assertTrue(html, html.contains("new example.Greeting({id: \"net.galbenia.ajax.example.hello.app\"})"));
		assertFalse(html, html.contains("?debug=true"));

		String script = attribute(html, "<script type=\"text/javascript\" src=\"");
		// The version segment may be negative, and the last segment is example.Greeting's index in
		// the saved graph, e.g. /web/_js/en/-12/5 if the index is 5.
		assertTrue(script, script.matches("/web/_js/en/-?\\d+/" + SavedGraph.index("example.Greeting")));
		RunningFramework.Response js = get(script);
		assertEquals(200, js.status);
		assertTrue(js.text().contains("dojo.provide(\"example.Greeting\")"));
		String style = attribute(html, "rel=\"stylesheet\" href=\"");
		assertTrue(style, style.startsWith("/web/_style/"));
		RunningFramework.Response css = get(style);
		assertEquals(200, css.status);
		assertTrue(css.text().contains(".exampleGreeting {"));
	}

	@Test
	public void debugIncludesRightToLeftStatusHandlerAnd304() throws Exception {
		String debug = get("/hello?debug=true", "Accept-Language", "en").text();
		assertTrue(debug, debug.contains("isDebug: true"));
		// In debug mode each dependency of example.Greeting gets its own script tag, in dependency
		// order, with the module itself last.
		String includes = "<script type=\"text/javascript\" src=\"/web/dijit/_Widget.js?debug=true\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"/web/dijit/_Templated.js?debug=true\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"/web/dojo/i18n.js?debug=true\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"/web/example/util/format.js?debug=true\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"/web/example/Greeting.js?debug=true\"></script>\n";
		assertTrue(debug, debug.contains(includes));

		assertTrue(get("/hello", "Accept-Language", "ar").text().contains("<html dir=\"rtl\">"));

		// StatusHandler sends this 503 itself when closed=true.
		RunningFramework.Response closed = get("/hello?closed=true");
		assertEquals(503, closed.status);
		assertTrue(closed.text().contains("The example application is closed"));

		// Last-Modified counts whole seconds, and the page is not older than its servlet's start
		Thread.sleep(1000);
		String lastModified = get("/hello").header("Last-Modified");
		// Sending the page's own Last-Modified back as If-Modified-Since must give 304.
		assertEquals(304, get("/hello", "If-Modified-Since", lastModified).status);
	}

	/** The value of the attribute whose opening text, up to its quote, is given. */
	static String attribute(String html, String start) {
		int from = html.indexOf(start);
		// Fails the test if start does not occur at all.
		assertTrue(html, from >= 0);
		from += start.length();
		// Returns the text up to the next double quote, e.g. start href=" in <a href="x"> gives x.
		return html.substring(from, html.indexOf('"', from));
	}
}
