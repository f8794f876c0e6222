/*
 * Tests the JavaScript aggregate /web/_js/<locale>/<version>/<indexes> built for example.Greeting.
 * It checks the caching headers and the order in which the Dojo runtime, registry data, analyzer
 * code, locale bundles and modules appear. It also covers the two debug variants, and the 404 and
 * 500 answers for indexes that name nothing or are not valid.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: the JavaScript aggregate /web/_js/<locale>/<version>/<indexes> of example.Greeting.
 */
public class JavaScriptAggregateTest {

	@Test
	public void dojoRuntimeLocaleBundlesAndModulesInOrder() throws Exception {
		RunningFramework.Response js = get("/web/_js/en/0/" + SavedGraph.index("example.Greeting"));
		assertEquals(200, js.status);
		assertTrue(js.header("Content-Type").startsWith("text/javascript"));
		// 31536000 seconds is 365 days.
		assertEquals("public, max-age=31536000", js.header("Cache-Control"));
		// The content varies with both the request's encoding and its language, so caches must key
		// on both.
		assertEquals("Accept-Encoding, Accept-Language", js.header("Vary"));
		String text = js.text();
		String[] parts = {"The Dojo Foundation", "define(\"dojox/collections/_base\"",
				"dojo.registerModulePath(\"example\", \"../example\");", "net.galbenia.ajax._extensionRegistryData = eval(",
				"net.galbenia.ajax._cssModuleMap = eval(", "net.galbenia.ajax._translationVarData = eval(",
				"dojo.provide(\"net.galbenia.ajax.core.internal.style.CSSModuleMap\")", "dojo.locale = djConfig.locale = \"en\";",
				"net.galbenia.ajax.core.runtime._dependencyGraphData = eval(",
				"dojo.provide(\"net.galbenia.ajax.core.internal.analyzer.DependencyGraph0_9\")",
				"dojo.provide(\"net.galbenia.ajax.core.internal.analyzer.loader0_9\")", "define(\"dijit/_Widget\"",
				"dojo.provide(\"example.util.format\")", "example.nls.greeting.ROOT = ", "dojo.provide(\"example.Greeting\")"};
		// Starting at -1 lets the first part be found at offset 0.
		int at = -1;
		for (String part : parts) {
			int next = text.indexOf(part);
			// indexOf gives the first occurrence, so each part must first appear after the
			// previous one; a missing part gives -1 and fails.
			assertTrue(part, next > at);
			at = next;
		}
		assertFalse(text.contains("source loader"));
	}

	@Test
	public void debugVariantsUnknownAndInvalidIndexes() throws Exception {
		String index = SavedGraph.index("example.Greeting");
		// debug=true sends the source loader and the loader module instead of example.Greeting's
		// code; debugDojo=true sends both.
		String debug = get("/web/_js/en/0/" + index + "?debug=true").text();
		assertTrue(debug.contains("source loader"));
		assertTrue(debug.contains("dojo.provide(\"net.galbenia.ajax.core.internal.analyzer.loader0_9\")"));
		assertFalse(debug.contains("dojo.provide(\"example.Greeting\")"));
		String debugDojo = get("/web/_js/en/0/" + index + "?debugDojo=true").text();
		assertTrue(debugDojo.contains("source loader"));
		assertTrue(debugDojo.contains("dojo.provide(\"example.Greeting\")"));

		// An index list naming no module gives 404, while one that cannot be read, such as A*,
		// gives 500 with the indexes in the message.
		assertEquals(404, get("/web/_js/en/0/__").status);
		RunningFramework.Response invalid = get("/web/_js/en/0/A*");
		assertEquals(500, invalid.status);
		assertTrue(invalid.text().contains("Invalid js indexes [A*]"));
	}
}
