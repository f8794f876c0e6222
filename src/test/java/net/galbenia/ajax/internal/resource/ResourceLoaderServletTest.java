/*
 * Renders templates through ResourceLoaderServlet with providers mapping "title" to "Hello" and
 * "body" to "<p>x</p>", checking placeholder filling and the order of the status checks. Each
 * render writes to a fresh StringWriter, so an empty result means nothing was written.
 */
package net.galbenia.ajax.internal.resource;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

import org.junit.Test;

public class ResourceLoaderServletTest {

	private static IResourceFragmentProvider provider(String id, String value) throws Exception {
		IResourceFragmentProvider provider = mock(IResourceFragmentProvider.class);
		// Each provider claims only the fragment id equal to its own and returns its value for any
		// arguments.
		when(provider.handleResourceFragment(anyString())).thenAnswer(call -> id.equals(call.getArgument(0)));
		when(provider.getResourceFragmentValue(org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any())).thenReturn(value.toCharArray());
		return provider;
	}

	private static ResourceLoaderServlet servlet(String template, IResourceLoaderStatusHandler handler) throws Exception {
		File file = File.createTempFile("template", ".html");
		file.deleteOnExit();
		Files.write(file.toPath(), template.getBytes(StandardCharsets.UTF_8));
		return new ResourceLoaderServlet(file.toURI().toURL(), "text/html", handler, new IResourceFragmentProvider[] { provider("title", "Hello"), provider("body", "<p>x</p>") });
	}

	private static String render(ResourceLoaderServlet servlet, HttpServletRequest request, HttpServletResponse response) throws Exception {
		StringWriter out = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		servlet.service(request, response);
		return out.toString();
	}

	@Test
	public void fillsPlaceholdersAndKeepsOtherText() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// -1 is what getDateHeader gives for an absent header, so no not-modified answer applies.
		when(request.getDateHeader("If-Modified-Since")).thenReturn(-1L);
		HttpServletResponse response = mock(HttpServletResponse.class);
		String page = render(servlet("<t>${title}</t>$5 {a}${unknown}<b>${body}</b>", null), request, response);
		// "$5 {a}" is kept because it is not of the form ${...}, and ${unknown} has no provider,
		// so it is dropped.
		assertEquals("<t>Hello</t>$5 {a}<b><p>x</p></b>", page);
		verify(response).setContentType("text/html");
	}

	@Test
	public void answersNotModifiedOrLetsTheStatusHandlerAnswer() throws Exception {
		IResourceLoaderStatusHandler handler = mock(IResourceLoaderStatusHandler.class);
		ResourceLoaderServlet servlet = servlet("${title}", handler);
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(request.getDateHeader("If-Modified-Since")).thenReturn(System.currentTimeMillis() + 1000);
		assertEquals("", render(servlet, request, response));
		verify(response).setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		// A date one second in the future gives 304 with no body, and the handler is never asked,
		// so the date check comes first.
		verify(handler, never()).checkStatus(request, response);

		when(request.getDateHeader("If-Modified-Since")).thenReturn(-1L);
		when(handler.checkStatus(request, response)).thenReturn(true);
		assertEquals("", render(servlet, request, response));
		when(handler.checkStatus(request, response)).thenReturn(false);
		// With the date header absent, a handler answering true leaves the body empty; answering
		// false lets the template render to "Hello".
		assertEquals("Hello", render(servlet, request, response));
	}
}
