package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: the %key attributes of the example's own extension point go to the client untranslated
 * in /web/_js, with their values for the request's locale from the example's Bundle-Localization
 * (plugin.properties, plugin_fr.properties); locale bundles are served for the request's locale.
 */
public class LocalizationTest {

	@Test
	public void extensionAttributesAreTranslatedPerLocale() throws Exception {
		String path = "/web/_js/fr/0/" + SavedGraph.index("example.Greeting");
		String fr = get(path, "Accept-Language", "fr").text();
		assertTrue(fr.contains("net.galbenia.ajax.example.hello.greetings"));
		assertTrue(fr.contains("%greeting.label"));
		assertTrue(fr, translations(fr).contains("\"greeting.label\":\"Bonjour\""));
		assertTrue(fr, translations(fr).contains("\"greeting.tooltip\":\"Dit bonjour\""));
		String en = get(path, "Accept-Language", "en").text();
		assertTrue(en, translations(en).contains("\"greeting.label\":\"Hello\""));
	}

	@Test
	public void localeBundlesAreServedPerLocale() throws Exception {
		RunningFramework.Response fr = get("/web/example/Greeting.js", "Accept-Language", "fr");
		assertEquals(200, fr.status);
		assertTrue(fr.text(), fr.text().contains("example.nls.greeting.fr = dojo[\"eval\"]"));
		assertTrue(fr.text().contains("Bonjour, {0} !"));
		String en = get("/web/example/Greeting.js", "Accept-Language", "en").text();
		assertTrue(en.contains("Hello, {0}!"));
		assertFalse(en.contains("Bonjour"));
	}

	/** The translation values of the aggregate: the JSON after _translationVarData = eval( */
	private static String translations(String js) {
		String start = "net.galbenia.ajax._translationVarData = eval(";
		int from = js.indexOf(start);
		assertTrue(from >= 0);
		return js.substring(from + start.length(), js.indexOf(");", from));
	}
}
