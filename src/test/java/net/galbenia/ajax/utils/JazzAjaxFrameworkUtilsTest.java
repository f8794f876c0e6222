/*
 * Maps the names in a path template to the matching segments of a path info.
 */
package net.galbenia.ajax.utils;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class JazzAjaxFrameworkUtilsTest {

	@Test
	public void resolvesPathInfoSegmentsByTemplateName() {
		// The third segment "extra" has no template name and is dropped, leaving two entries.
		Map<String, String> parameters = JazzAjaxFrameworkUtils.resolvePathInfo("/{name}/{id}", "/alice/7/extra");
		assertEquals(2, parameters.size());
		assertEquals("alice", parameters.get("name"));
		assertEquals("7", parameters.get("id"));
		// Missing segments are given as the string "null".
		assertEquals("null", JazzAjaxFrameworkUtils.resolvePathInfo("/{name}/{id}", "/alice").get("id"));
		// A null path info also gives "null".
		assertEquals("null", JazzAjaxFrameworkUtils.resolvePathInfo("/{name}", null).get("name"));
	}
}
