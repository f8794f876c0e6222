/*
 * Checks how JAFConfiguration turns the WEBUI_PREFIX property into a path wrapped in slashes,
 * starting from a default of "/web/".
 */
package net.galbenia.ajax.internal.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JAFConfigurationTest {

	@Test
	public void wrapsThePrefixInSlashes() {
		JAFConfiguration configuration = new JAFConfiguration();
		assertEquals("/web/", configuration.getWebUIPrefixPath());
		configuration.setProperty("net.galbenia.ajax.WEBUI_PREFIX", "ui");
		assertEquals("/ui/", configuration.getWebUIPrefixPath());
		// An empty prefix collapses to a single "/" rather than "//".
		configuration.setProperty("net.galbenia.ajax.WEBUI_PREFIX", "");
		assertEquals("/", configuration.getWebUIPrefixPath());
	}
}
