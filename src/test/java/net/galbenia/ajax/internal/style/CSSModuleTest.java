/*
 * Builds CSSModules at /resources/css/a.css in bundle "ns" from temp files and reads their content
 * under the prefix /web/, trimmed, covering @import handling, url() rewriting and an unreadable
 * source.
 */
package net.galbenia.ajax.internal.style;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.galbenia.ajax.model.WebBundle;

import org.junit.Test;

/**
 * Job 5: a CSS module of the web bundle "ns" (base /resources) read from a file, as the style
 * aggregate sends it under the prefix /web/.
 */
public class CSSModuleTest {

	private static CSSModule module(URL css) {
		return new CSSModule("/resources/css/a.css", 1, new WebBundle("ns", "ns", "/resources"), css, new CSSDependencyGraph());
	}

	private static CSSModule module(String css) throws Exception {
		File file = File.createTempFile("module", ".css");
		file.deleteOnExit();
		Files.write(file.toPath(), css.getBytes(StandardCharsets.UTF_8));
		return module(file.toURI().toURL());
	}

	private static String content(CSSModule module) {
		return module.getContent(false, "/web/", new ArrayList<String>()).trim();
	}

	@Test
	public void importOnAMinifiedLineKeepsTheRulesAfterIt() throws Exception {
		CSSModule module = module("@import \"b.css\";.a{color:red}");
		// b.css is resolved beside a.css and prefixed by the namespace: /ns + /resources/css/ +
		// b.css.
		assertEquals(Arrays.asList("/ns/resources/css/b.css"), module.getDependencyURIs());
		// The @import becomes a comment and a newline, so the rule after it on the same line
		// survives.
		assertEquals("/* @import '/ns/resources/css/b.css' */\n.a{color:red}", content(module));
	}

	@Test
	public void externalAddressesAndDataUrisStayAsTheyAre() throws Exception {
		String css = ".a{background:url(http://example.com/a.png)}.b{background:url('data:image/png;base64,AAAA')}";
		assertEquals(css, content(module(css)));
		// url(c.png) becomes /web/ + ns/ + css/c.png: the prefix, the namespace, then the path
		// below the base /resources.
		assertEquals(".c{background:url('/web/ns/css/c.png')}", content(module(".c{background:url(c.png)}")));
	}

	@Test
	public void aFileThatCannotBeReadGivesNoContent() throws Exception {
		// A file that does not exist cannot be read, and the content is expected to be empty.
		assertEquals("", content(module(new File("missing.css").toURI().toURL())));
	}
}
