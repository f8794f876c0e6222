package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 11: the dojo.require and dojo.requireLocalization calls of the web bundle modules, CSS
 * binding sets and the Ajax module's DOM make the dependency graph, which is saved in the data
 * area of net.galbenia.ajax and read back at its next start.
 */
public class DependencyAnalysisTest {

	@Test
	@SuppressWarnings("unchecked")
	public void requiresLocalizationsAndDomAreInTheSavedGraph() throws Exception {
		Map<String, Map<String, Object>> modules = SavedGraph.modules();
		Map<String, Object> greeting = modules.get("example.Greeting");
		assertEquals("/net.galbenia.ajax.example.hello/Greeting.js", greeting.get("uri"));
		List<String> dependencies = new ArrayList<String>();
		for (Object index : (List<Object>) greeting.get("dependencyList")) {
			for (Map<String, Object> module : modules.values()) {
				if (module.get("index").equals(index))
					dependencies.add((String) module.get("moduleName"));
			}
		}
		assertEquals(Arrays.asList("dijit._Widget", "dijit._Templated", "dojo.i18n", "example.util.format"), dependencies);
		// a Dojo 1.7 module (AMD) resolves to its file in the Dojo bundles
		assertEquals("/org.dojotoolkit.dijit/_Widget.js", modules.get("dijit._Widget").get("uri"));
		assertNotNull(modules.get("dijit._Widget").get("provider"));

		Map<String, Object> locale = ((List<Map<String, Object>>) greeting.get("localeList")).get(0);
		assertEquals("greeting", locale.get("bundleName"));
		assertEquals("/resources/nls/", locale.get("path"));
		assertEquals("net.galbenia.ajax.example.hello", locale.get("namespace"));

		// required by example.Unresolved, held by no bundle: a placeholder
		assertNull(modules.get("example.Missing").get("provider"));
		// listed in META-INF/jsignore.lst, and the nls files, are no modules
		assertFalse(modules.containsKey("example.tests.GreetingTest"));
		assertFalse(modules.containsKey("example.nls.greeting"));

		// the DOM of the Ajax module example.hello: the widget's template without ${...}
		String dom = (String) greeting.get("dom");
		assertTrue(dom, dom.startsWith("<div class=\"exampleGreeting\">") && dom.contains("dojoAttachPoint=\"textNode\"></span>"));
	}

	@Test
	public void cssBindingSetGivesTheModuleItsCss() throws Exception {
		RunningFramework.Response css = RunningFramework.request("POST", "/web/net.galbenia.ajax/_cross-server/loadcss/example.util.format", "[]");
		assertEquals(200, css.status);
		assertTrue(css.text(), css.text().contains("/net.galbenia.ajax.example.hello/resources/css/common.css"));
		assertTrue(css.text(), css.text().contains("/net.galbenia.ajax.example.hello/resources/css/format.css"));
	}

	@Test
	public void graphIsReadBackAtTheNextStart() throws Exception {
		File file = SavedGraph.file();
		assertTrue(file.isFile());
		long written = file.lastModified();
		Bundle core = RunningFramework.bundle("net.galbenia.ajax");
		core.stop();
		assertEquals(404, get("/web/example/Greeting.js").status);
		core.start();
		TestBundles.await("/web/example/Greeting.js", 200);
		RunningFramework.Response module = get("/web/example/Greeting.js", "Accept-Language", "en");
		// served as a module of the graph, with its locale bundle, and the file was not written again
		assertEquals(200, module.status);
		assertTrue(module.text().contains("example.nls.greeting.ROOT"));
		assertEquals(written, file.lastModified());
	}
}
