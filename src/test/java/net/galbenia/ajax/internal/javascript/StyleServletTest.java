/*
 * Serves one WebUIModule of bundle "example", whose stylesheet /x.css is a temp file, as the
 * answer to /style/all.css and reads the written bytes back as UTF-8. Only the relative reference
 * gets the web prefix; the other forms keep their text, and all four come out in single quotes.
 */
package net.galbenia.ajax.internal.javascript;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.registry.WebUIModule;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class StyleServletTest {

	@Test
	public void prefixesOnlyRelativeUrlReferences() throws Exception {
		File css = File.createTempFile("style", ".css");
		css.deleteOnExit();
		// Rules a to d hold one of each form: a relative path, a data URI, an absolute http
		// address and a root-relative path.
		Files.write(css.toPath(), "a{background:url(img/a.png)}b{background:url('data:image/png;base64,AA==')}c{background:url(http://host/c.png)}d{background:url(/d.png)}".getBytes(StandardCharsets.UTF_8));
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn("example");
		when(bundle.getEntry("/x.css")).thenReturn(css.toURI().toURL());
		BundleContext context = mock(BundleContext.class);
		when(context.getBundles()).thenReturn(new Bundle[] { bundle });
		StyleServlet servlet = new StyleServlet(new WebUIModule[] { new WebUIModule("example", "example", "/", "/x.css") }, context);

		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRequestURI()).thenReturn("/style/all.css");
		when(request.getContextPath()).thenReturn("");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}
		});
		servlet.service(request, response);
		String text = out.toString("UTF-8");
		// The expected '../web/img/a.png' climbs out of /style/, so against the request URI
		// /style/all.css it resolves to /web/img/a.png.
		assertTrue(text, text.contains("url('../web/img/a.png')") && text.contains("url('data:image/png;base64,AA==')")
				&& text.contains("url('http://host/c.png')") && text.contains("url('/d.png')"));
	}
}
