/*
 * Finds the indexes of the example's CSS files by reading the CSS module map that the /web/_js
 * script embeds. It then asks the style aggregate for those indexes, first as CSS and then as
 * JSON. The CSS must come in a fixed order: Dojo's base CSS, common.css, greeting.css, and
 * sprites.css with its image URLs rewritten to versioned /web paths. Without importDojoCSS the
 * Dojo part is absent. An index list that cannot be read answers 500.
 */
package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Job 5: the style aggregate /web/_style/<version>/<indexes> of the example's CSS modules, found
 * by their indexes in the CSS module map of /web/_js.
 */
public class StyleAggregateTest {

	@Test
	public void cssWithDojoCssRewrittenUrlsAndJson() throws Exception {
		// The aggregate path takes the indexes back to back, with no separator between them.
		String indexes = index("/css/greeting.css") + index("/css/sprites.css");
		RunningFramework.Response css = get("/web/_style/0/" + indexes + "?importDojoCSS=true");
		assertEquals(200, css.status);
		assertTrue(css.header("Content-Type").startsWith("text/css"));
		String text = css.text();
		int dojo = text.indexOf("font: 12px Myriad");
		int common = text.indexOf(".exampleGreetingText {");
		int greeting = text.indexOf(".exampleGreeting {");
		int sprites = text.indexOf("background-image: url('/web/example/images/red.png/_ver");
		// common.css must come between the Dojo CSS and greeting.css, so a file that greeting.css
		// draws in is sent ahead of it.
		assertTrue(text, dojo >= 0 && common > dojo && greeting > common && sprites > greeting);
		assertFalse(get("/web/_style/0/" + indexes).text().contains("font: 12px Myriad"));

		RunningFramework.Response json = get("/web/_style/0/" + index("/css/greeting.css"), "Accept", "text/json");
		assertEquals(200, json.status);
		assertTrue(json.header("Content-Type").startsWith("text/json"));
		Map<?, ?> greetingCSS = new ObjectMapper().readValue(json.body, Map[].class)[0];
		// The JSON record of greeting.css has "rc" 2, and its "u" list ends with common.css
		// followed by greeting.css.
		assertEquals(2, greetingCSS.get("rc"));
		assertTrue(greetingCSS.get("u").toString().endsWith("/css/common.css, /net.galbenia.ajax.example.hello/resources/css/greeting.css]"));

		// "A*" is not a valid index list, so the aggregate answers with a server error.
		assertEquals(500, get("/web/_style/0/A*").status);
	}

	/** The index of a CSS file of the example in the CSS module map that /web/_js sends. */
	@SuppressWarnings("unchecked")
	private static String index(String path) throws Exception {
		// The CSS module map travels with example.Greeting's script, which is named by that
		// module's index in the saved graph.
		String js = get("/web/_js/en/0/" + SavedGraph.index("example.Greeting")).text();
		String start = "net.galbenia.ajax._cssModuleMap = eval(";
		int from = js.indexOf(start) + start.length();
		// The text between "eval(" and the next ");" is parsed as a JSON list of records, each
		// with a URI "u" and an index "i".
		List<Map<String, Object>> cssModules = new ObjectMapper().readValue(js.substring(from, js.indexOf(");", from)), List.class);
		for (Map<String, Object> cssModule : cssModules) {
			if (cssModule.get("u").equals("/net.galbenia.ajax.example.hello/resources" + path))
				return (String) cssModule.get("i");
		}
		// A CSS file that is missing from the map fails the test, naming its path.
		throw new AssertionError(path);
	}
}
