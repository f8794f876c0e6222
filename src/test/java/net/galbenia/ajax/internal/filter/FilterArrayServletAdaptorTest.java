/*
 * Drives FilterArrayServletAdaptor with recording filters and a recording servlet that all append
 * to calls, so the assertions compare the exact order of init, filter and service calls. JUnit
 * makes a new instance for each test, so calls starts empty each time.
 */
package net.galbenia.ajax.internal.filter;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.junit.Test;

public class FilterArrayServletAdaptorTest {

	private final List<String> calls = new ArrayList<String>();

	/**
	 * Only filter-name is set; the expected "init a" shows the adaptor hands this property back as
	 * FilterConfig.getFilterName().
	 */
	private FilterInfo filter(final String name, final boolean pass) {
		Properties properties = new Properties();
		properties.setProperty("filter-name", name);
		return new FilterInfo(new Filter() {
			public void init(FilterConfig config) {
				calls.add("init " + config.getFilterName());
			}

			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
				calls.add(name);
				// With pass false the chain is not continued, so neither later filters nor the
				// servlet run.
				if (pass)
					chain.doFilter(request, response);
			}

			public void destroy() {
			}
		}, properties);
	}

	private final HttpServlet servlet = new HttpServlet() {
		private static final long serialVersionUID = 1L;

		public void service(ServletRequest request, ServletResponse response) {
			calls.add("servlet");
		}
	};

	@Test
	public void runsTheFiltersInOrderThenTheServlet() throws Exception {
		FilterArrayServletAdaptor adaptor = new FilterArrayServletAdaptor(new FilterInfo[] { filter("a", true), filter("b", true) }, servlet);
		adaptor.init(mock(ServletConfig.class));
		adaptor.service(mock(ServletRequest.class), mock(ServletResponse.class));
		adaptor.service(mock(ServletRequest.class), mock(ServletResponse.class));
		// Both filters are initialised once, in array order; each of the two service calls then
		// runs a, b and the servlet.
		assertEquals("[init a, init b, a, b, servlet, a, b, servlet]", calls.toString());
	}

	@Test
	public void aFilterThatDoesNotPassStopsTheChain() throws Exception {
		FilterArrayServletAdaptor adaptor = new FilterArrayServletAdaptor(new FilterInfo[] { filter("a", false), filter("b", true) }, servlet);
		// init is not called here, so no init entries appear; filter a stops the chain, leaving
		// only "a".
		adaptor.service(mock(ServletRequest.class), mock(ServletResponse.class));
		assertEquals("[a]", calls.toString());
	}
}
