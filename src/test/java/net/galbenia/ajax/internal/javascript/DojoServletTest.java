/*
 * Runs DojoServlet once on two byte arrays, discarding everything it writes, and checks only that
 * the response declares it varies by Accept-Encoding and Accept-Language.
 */
package net.galbenia.ajax.internal.javascript;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class DojoServletTest {

	@Test
	public void answerVariesWithEncodingAndLanguage() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// A French locale is returned so the request carries a language.
		when(request.getLocale()).thenReturn(Locale.FRENCH);
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
			}
		});
		new DojoServlet("dojo".getBytes(), "graph".getBytes()).service(request, response);
		verify(response).setHeader("Vary", "Accept-Encoding, Accept-Language");
	}
}
