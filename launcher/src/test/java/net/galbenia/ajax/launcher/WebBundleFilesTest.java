/*
 * Requests files of the example web bundle under /web/example and checks how they are served: MIME
 * type, Last-Modified and the 304 it earns, gzip when the client accepts it, one year of caching
 * for versioned paths, and a JavaScript module sent together with its dependency and locale
 * bundle. A missing file answers 404, and a module with an unresolved requirement answers 500.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * Job 2: the files and modules of a web bundle (the example's, at /web/example).
 */
public class WebBundleFilesTest {

	/**
	 * This is the expected Cache-Control for versioned files and modules: 365 × 86400 seconds
	 * gives 31536000.
	 */
	private static final String YEAR = "public, max-age=31536000";

	@Test
	public void fileWithMimeTypeLastModifiedAnd304() throws Exception {
		RunningFramework.Response css = get("/web/example/css/greeting.css");
		assertEquals(200, css.status);
		assertTrue(css.header("Content-Type").startsWith("text/css"));
		assertTrue(css.text().contains(".exampleGreeting"));
		String lastModified = css.header("Last-Modified");
		assertNotNull(lastModified);
		// Sending the Last-Modified value back as If-Modified-Since gives 304 with no body.
		assertEquals(304, get("/web/example/css/greeting.css", "If-Modified-Since", lastModified).status);
	}

	@Test
	public void gzipWhenAccepted() throws Exception {
		RunningFramework.Response html = get("/web/example/templates/Greeting.html", "Accept-Encoding", "gzip");
		assertEquals(200, html.status);
		assertEquals("gzip", html.header("Content-Encoding"));
		// Vary tells caches that the body depends on the request's Accept-Encoding.
		assertEquals("Accept-Encoding", html.header("Vary"));
		assertTrue(html.header("Content-Type").startsWith("text/html"));
		// The body is gunzipped before the check, because the connection hands over the raw
		// compressed bytes.
		String text = new String(RunningFramework.readAll(new GZIPInputStream(new ByteArrayInputStream(html.body))), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("exampleGreetingText"));

		// a debug request for a module under its URI, which names no file, is sent as the module
		RunningFramework.Response module = get("/web/example/net.galbenia.ajax.example.hello/Greeting.js?debug=true", "Accept-Encoding", "gzip");
		text = new String(RunningFramework.readAll(new GZIPInputStream(new ByteArrayInputStream(module.body))), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("dojo.provide(\"example.Greeting\")"));
	}

	@Test
	public void versionSuffixIsCachedAYear() throws Exception {
		// The "/_ver42" suffix after the file path marks a versioned request.
		RunningFramework.Response css = get("/web/example/css/common.css/_ver42");
		assertEquals(200, css.status);
		// the second answer comes from the servlet's cache
		assertTrue(get("/web/example/css/common.css/_ver42").header("Content-Type").startsWith("text/css"));
		assertEquals(YEAR, css.header("Cache-Control"));
		// Versioned answers rely on Cache-Control alone and carry no Last-Modified.
		assertNull(css.header("Last-Modified"));
		assertTrue(css.text().contains(".exampleGreetingText"));
	}

	@Test
	public void moduleWithItsLocaleBundleAndDep() throws Exception {
		// ?dep= takes the saved graph index of example.util.format. Accept-Language en selects the
		// locale bundle.
		RunningFramework.Response module = get("/web/example/Greeting.js?dep=" + SavedGraph.index("example.util.format"), "Accept-Language", "en");
		assertEquals(200, module.status);
		assertTrue(module.header("Content-Type").startsWith("text/javascript"));
		assertEquals(YEAR, module.header("Cache-Control"));
		String text = module.text();
		int dep = text.indexOf("dojo.provide(\"example.util.format\")");
		int locale = text.indexOf("example.nls.greeting.ROOT");
		int self = text.indexOf("dojo.provide(\"example.Greeting\")");
		// The dependency comes first, then the root locale bundle, then the module itself.
		assertTrue(text, dep >= 0 && locale > dep && self > locale);
		assertTrue(text, text.contains("Hello, {0}!"));
	}

	@Test
	public void missingFileIs404AndPlaceholderModule500() throws Exception {
		// A path that names no file and no module answers 404.
		assertEquals(404, get("/web/example/NoSuchFile.js").status);
		// example.Unresolved requires example.Missing, which no bundle holds
		assertEquals(500, get("/web/example/Missing.js").status);
	}
}
