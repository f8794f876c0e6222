/*
 * Builds a CrossServerPathHandler whose startup bundles hold one bundle with namespace
 * "org.dojotoolkit.dojo" and alias "dojo", then requests /_cross-server and expects the written
 * listing to contain the line "alias = dojo".
 */
package net.galbenia.ajax.internal.javascript;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.framework.IInternalWebBundle;

import org.junit.Test;

public class CrossServerPathHandlerTest {

	@Test
	public void listsTheStartupBundlesBeforeAnyIsAdded() throws Exception {
		IInternalWebBundle dojo = mock(IInternalWebBundle.class);
		when(dojo.getNamespace()).thenReturn("org.dojotoolkit.dojo");
		when(dojo.getAlias()).thenReturn("dojo");
		// All other constructor arguments are null, so the answer must come from the startup
		// bundles alone.
		CrossServerPathHandler handler = new CrossServerPathHandler(null, null, null, new IInternalWebBundle[] { dojo }, null);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getPathInfo()).thenReturn("/_cross-server");
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		handler.handlePathRequest(request, response);
		assertTrue(out.toString(), out.toString().contains("alias = dojo\n"));
	}
}
