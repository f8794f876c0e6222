/*
 * Builds a JAFConfiguration once, when the servlet is initialized, by copying every
 * servlet-context init parameter into it, and exposes that shared object through
 * getJAFConfiguration. The servlet never answers HTTP requests itself: every request gets a 503
 * status. Callers must read the configuration only after init has run, because until then the
 * field is null.
 */
package net.galbenia.ajax.internal.config;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Configuration Initializer Servlet is meant to be called once
 * to load framework level defaults. These defaults can be overriden
 * by configuring the servlet context.
 *
 * It also serves up the framework configuration data.
 *
 */
public class ConfigInitializerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private JAFConfiguration  jafConfiguration = null;
	
	@Override 
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Each init starts from an empty property set, so only context parameters are stored;
		// JAFConfiguration applies its defaults at lookup time instead.
		jafConfiguration = new JAFConfiguration();
		
		Enumeration<?> e = config.getServletContext().getInitParameterNames();
		while(e.hasMoreElements()){
			String name = (String) e.nextElement();
			String value = config.getServletContext().getInitParameter(name);
			jafConfiguration.setProperty(name, value);
		}
	}
	
	/* (non-Javadoc)
	 * @see HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		//do nothing, we are not meant to service request
		response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	}

	/**
	 * @return global jazz configuration
	 */
	public JAFConfiguration getJAFConfiguration(){
		return jafConfiguration;
	}
}
