/*
 * Presents an ordered array of servlet filters plus a target servlet as a single Servlet. init
 * initializes each filter with a FilterConfigImpl built from its FilterInfo, then initializes the
 * delegate. service calls the first filter with a new FilterChainImpl, which passes the request to
 * each later filter and finally to the delegate. destroy releases the delegate first and then the
 * filters. The ServletConfig stored by init supplies every filter's servlet context.
 */
package net.galbenia.ajax.internal.filter;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/* adaptor to make an array of servlet filters behave like a servlet */
public class FilterArrayServletAdaptor implements Servlet {
    ServletConfig config;
    Servlet delegate;
    FilterInfo[] filters;

    public FilterArrayServletAdaptor(FilterInfo[] filters, Servlet delegate) {
        this.delegate = delegate;
        this.filters = filters;
    }

    public void init(ServletConfig config) throws ServletException {
        this.config = config;

    	for(int i=0; i< filters.length; i++){
            filters[i].filter.init(new FilterConfigImpl(filters[i]));
        }

        delegate.init(config);
    }

    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // A new chain is created for each request and holds its own position, so concurrent
        // requests do not share a counter. The first filter is called directly here, which is why
        // the chain's count starts at 1.
        filters[0].filter.doFilter(request, response, new FilterChainImpl());
    }

    public void destroy() {
        delegate.destroy();

        for(int i=0; i<filters.length;i++){
            filters[i].filter.destroy();
        }

        this.config = null;
    }

    public ServletConfig getServletConfig() {
        return config;
    }

    public String getServletInfo() {
        return "";
    }

    public class FilterChainImpl implements FilterChain {
        private int count = 1;

        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            // With two filters, filter 0 calls doFilter while count is 1; this runs filter 1 and
            // advances count to 2. When filter 1 calls doFilter, count equals the array length, so
            // the delegate is invoked.
            if (count < filters.length) {
                filters[count++].filter.doFilter(request, response, this);
            } else {
                delegate.service(request, response);
            }
        }
    }

    class FilterConfigImpl implements FilterConfig {
        private FilterInfo filterInfo = null;

        public FilterConfigImpl(FilterInfo filterInfo) {
            this.filterInfo = filterInfo;
        }

        public String getFilterName() {
            // The "filter-name" entry in the filter's init properties is used when present;
            // otherwise the filter's class name is used.
            String filterName = filterInfo.filterInitParameters.getProperty("filter-name");

            if (filterName == null) {
                filterName = this.filterInfo.filter.getClass().getName();
            }

            return filterName;
        }

        public String getInitParameter(String name) {
            return this.filterInfo.filterInitParameters.getProperty(name);
        }

        public Enumeration<?> getInitParameterNames() {
            return this.filterInfo.filterInitParameters.propertyNames();
        }

        public ServletContext getServletContext() {
            // Reads the outer servlet config, so this works only after init has stored it.
            return config.getServletContext();
        }
    }
}
