package net.galbenia.ajax.internal.javascript;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.debug.DebugEnabledFragmentProvider;
import net.galbenia.ajax.internal.debug.DebugIncludesFragmentProvider;
import net.galbenia.ajax.internal.registry.WebUIModule;
import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;
import net.galbenia.ajax.internal.resource.ResourceLoaderServlet;
import net.galbenia.ajax.javascript.JavaScriptServiceException;
import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Defines the JavaScript Service implementation
 *
 */
public class JavaScriptServiceImpl {
	
	private static final String TEXT_HTML = "text/html";
	private static final String RESOURCES_TEMPLATE_HTML = "resources/template.html";
	private static final String VER_ATTR = "&ver=";
	private static final String DOJO_URL = "dojo/dojo.js?pageId=";
	
	private static final String WORKBENCH_ID = "workbenchId";
	private static final String JSCLASS = "jsclass";
	
	private static Log logger = LogFactory.getLog(JavaScriptServiceImpl.class);
	
	private static final String STYLE_CSS = "style.css";
	private static final String STYLE_SERVLET_ALIAS = "/web/style.css";
	
	/**
	 * The default icon path is the path to the Jazz icon, used
	 * when no icon path is provided
	 */
	private static final String DEFAULT_ICON_PATH = "net.galbenia.ajax/jazz.ico";

	private JavaScriptDependencyAnalyzer 	javaScriptDependencyAnalyzer 	= null;
	private HttpService 					httpService 					= null;
	private BundleContext					bundleContext					= null;
	
	private String[] 						pageWidgetNames					= null;
	
	private Map								aliasMap						= new HashMap();
	
	/**
	 * Map of id to DebugIncludesFragmentProvider.
	 * Used when adding/removing page widgets
	 */
	private Map 							debugIncludesMap				= new HashMap();
	
	private WebUIModule[]					modules							= null;
	
	/**
	 * The style servlet which serves the application's 
	 * CSS 
	 */
	private StyleServlet					styleServlet					= null;
	
	/**
	 * Starts the Javascript service
	 * 
	 * @param bundleContext The bundle context
	 * @param httpService The HTTP Service
	 * @param javaScriptDependencyAnalyzer The JavaScriptAnalyzer
	 * @param pageWidgetNames The names of custom page widgets
	 * @param modules Configurations for the modules
	 */
	public synchronized void start(BundleContext bundleContext, HttpService httpService, JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer,
			String[] pageWidgetNames, WebUIModule[] modules) throws JavaScriptServiceException {
		this.httpService = httpService;
		this.bundleContext = bundleContext;
		this.modules = modules;
		this.pageWidgetNames = pageWidgetNames;
		this.javaScriptDependencyAnalyzer = javaScriptDependencyAnalyzer;
		
		// Instantiate the style servlet which builds all the CSS referenced
		// in web ui applications
		this.styleServlet = new StyleServlet(modules, bundleContext);
		
		try {
			this.httpService.registerServlet(STYLE_SERVLET_ALIAS, this.styleServlet, null, null);
		} catch (ServletException e) {
			logger.error("ServletException while registering Style Servlet", e);
			
			throw new JavaScriptServiceException(e);
		} catch (NamespaceException e) {
			logger.error("NamespaceException while registering Style Servlet", e);
			
			throw new JavaScriptServiceException(e);
		}		
	}
	
	/**
	 * Stops the Javascript service
	 */
	public synchronized void stop() {
		Collection aliasKeys = aliasMap.keySet();
		String[] aliasIds = new String[aliasKeys.size()];
		aliasIds = (String[])aliasKeys.toArray(aliasIds);
		
		for(int i = 0;i < aliasIds.length;i++) {
			this.unregisterApplication(aliasIds[i]);
		}
		
		aliasMap.clear();
		debugIncludesMap.clear();
		
		this.httpService.unregister(STYLE_SERVLET_ALIAS);
	}
	
	/**
	 * Registers an application.
	 * @param id The id of the web ui application being registered
	 * @param alias The alias at which to register the application
	 * @param jsClass The Javascript Class to load for the application
	 * @param iconPath The optional icon path override value, if null then the Jazz icon will be used
	 * @param pageStatusHandler
	 * @throws JavaScriptServiceException
	 */
	public synchronized void registerApplication(String id, String alias, String jsClass,
									String iconPath, IResourceLoaderStatusHandler pageStatusHandler) throws JavaScriptServiceException {
		// Check if the id has already been registered
		if(aliasMap.containsKey(id)) {
			throw new JavaScriptServiceException("Error registering WebUI Application for id ["+id+
					"] Another application has already registered with that id");
		}
		
		String version = null;
		
		try {
			// Register the page dojo javascript.
			// The registered version is then used to cache-bust
			// page specific resources
			version = (new Long(this.javaScriptDependencyAnalyzer.registerPageDojoJavaScript(id, jsClass))).toString();
			
			IResourceFragmentProvider [] fragmentProviders = new IResourceFragmentProvider[8];
			
			fragmentProviders[0] = new DebugEnabledFragmentProvider();
			
			// The DebugIncludesFragmentProvider is kept per id so
			// page widgets can be added and removed later
			DebugIncludesFragmentProvider debugIncludesFragmentProvider = new DebugIncludesFragmentProvider(jsClass, this.pageWidgetNames,
					this.javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph());
			fragmentProviders[1] = debugIncludesFragmentProvider;
			debugIncludesMap.put(id, fragmentProviders[1]);
			
			// The StringFragmentProvider provides the 'jsclass' fragment
			// which is the base Javascript Class for the page
			fragmentProviders[2] = new StringFragmentProvider(JSCLASS,jsClass);
			
			// The DojoJsFragmentProvider provides the 'dojo_js' file,
			// which includes a ?pageId= query parameter and other
			// parameters
			fragmentProviders[3] = new DojoJsFragmentProvider("/web/" + DOJO_URL 
					+ id + VER_ATTR + version); 
			
			// The 'workbenchId' fragment provides the application ID
			fragmentProviders[4] = new StringFragmentProvider(WORKBENCH_ID, 
					"\""+ id +"\"");
			
			// The 'style' fragment provides a link to the style servlet
			// which serves all the CSS referenced within the application.
			fragmentProviders[5] = new StyleFragmentProvider(version);
			
			// The CONTEXT_PATH fragment provides the servlet context
			// of the application
			fragmentProviders[6] = new ContextPathFragmentProvider();
			
			// If no icon path was provided then use the default
			// Jazz icon.  Otherwise override the default value.
			if(iconPath == null) {
				fragmentProviders[7] = new IconPathFragmentProvider(DEFAULT_ICON_PATH);
			} else {
				fragmentProviders[7] = new IconPathFragmentProvider(iconPath);
			}
			
			// Get the bundle 'net.galbenia.ajax'
			Bundle bundle = JavaScriptUtils.getBundle("net.galbenia.ajax", this.bundleContext);

			// Obtain a URL for the 'resources/template.html' file
			URL pageURL = bundle.getEntry(RESOURCES_TEMPLATE_HTML);
			
			if(pageURL == null) {
				logger.error("Error registering WebUI Application. Unable to obtain a URL for ["+ RESOURCES_TEMPLATE_HTML +"]");
				
				throw new JavaScriptServiceException("Error registering WebUI Application. Unable to obtain a URL for ["+ RESOURCES_TEMPLATE_HTML +"]");
			}
			
			// Instantiate the servlet which will return the content for the specified URL.
			ResourceLoaderServlet resourceLoaderServlet = new ResourceLoaderServlet(pageURL,
					TEXT_HTML, pageStatusHandler, fragmentProviders);
			
			logger.info("Registering application alias ["+alias+']');
			
			// Now we can really register the application with the HTTP Service
			this.httpService.registerServlet(alias, resourceLoaderServlet, null, null);
			
			// Remember the alias
			aliasMap.put(id, alias);
		} catch (ServletException e) {
			logger.error("ServletException while registering WebUI Application for  ["+alias+']', e);
			throw new JavaScriptServiceException(e);
		} catch (NamespaceException e) {
			logger.error("NamespaceException while registering WebUI Application for  ["+alias+']', e);
			throw new JavaScriptServiceException(e);
		} finally {
			// A failed registration records no alias, so unregisterApplication would never
			// remove its page JavaScript; it is removed here, with its debug includes
			if(!aliasMap.containsKey(id)) {
				this.javaScriptDependencyAnalyzer.unregisterPageDojoJavaScript(id);
				debugIncludesMap.remove(id);
			}
		}
	}
	
	/**
	 * Unregisters the specified application
	 * @param id The ID of the web ui application to be unregistered
	 */
	public synchronized void unregisterApplication(String id) {
		String alias = (String)aliasMap.get(id);

		if(alias != null) {
			logger.info("Unregistering application alias ["+alias+']');
			this.httpService.unregister(alias);

			this.javaScriptDependencyAnalyzer.unregisterPageDojoJavaScript(id);

			aliasMap.remove(id);
		}
		
		
		debugIncludesMap.remove(id);
	}
	
	/**
	 * Adds a page widget to all applications
	 * @param pageWidgetName
	 */
	public synchronized void addPageWidget(String pageWidgetName) {		
		for(Iterator itr = debugIncludesMap.values().iterator();itr.hasNext();) {
			DebugIncludesFragmentProvider provider = (DebugIncludesFragmentProvider)itr.next();
			
			provider.addPageWidget(pageWidgetName);
		}
	}
	
	/**
	 * Removes a page widget from all applications
	 * @param pageWidgetName
	 */
	public synchronized void removePageWidget(String pageWidgetName) {
		for(Iterator itr = debugIncludesMap.values().iterator();itr.hasNext();) {
			DebugIncludesFragmentProvider provider = (DebugIncludesFragmentProvider)itr.next();
			
			provider.removePageWidget(pageWidgetName);
		}
	}
	
	/**
	 * Adds a web UI module (and all of its CSS)
	 * @param module
	 */
	public synchronized void addWebUIModule(WebUIModule module) {
		WebUIModule[] newModules = new WebUIModule[this.modules.length + 1];
		
		for(int i = 0;i < this.modules.length;i++) {
			newModules[i] = this.modules[i];
		}
		
		newModules[newModules.length - 1] = module;
		
		this.modules = newModules;
		
		this.styleServlet.addWebUIModule(module);
	}
	
	/**
	 * Removes a web UI module (and all of its CSS)
	 * @param module
	 */
	public synchronized void removeWebUIModule(WebUIModule module) {
		List modulesToKeep = new ArrayList();
		
		for(int i = 0;i < this.modules.length;i++) {
			if(this.modules[i].namespace.equals(module.namespace) == false) {
				modulesToKeep.add(this.modules[i]);
			}
		}
		
		this.modules = new WebUIModule[modulesToKeep.size()];
		this.modules = (WebUIModule[])modulesToKeep.toArray(this.modules);
		
		this.styleServlet.removeWebUIModule(module);
	}
	
	/**
	 * Sets the string to be returned by this IResourceFragmentProvider for a specific fragment 
	 */
	public class StringFragmentProvider implements IResourceFragmentProvider {
		private String value 	= null;
		private String id 		= null;
		
		/**
		 * Constructs a new instance of the provider with the specified fragment ID
		 * and value
		 * 
		 * @param id
		 * @param value
		 */
		public StringFragmentProvider(String id, String value) {
			this.value = value;
			this.id = id;
		}
		
		/**
		 * Identifies the last modified date of the IResourceFragmentProvider.
		 * @return 0, since the date is unknown
		 */
		public long getLastModified() {
			return 0;
		}
		
		/* (non-Javadoc)
		 * @see net.galbenia.ajax.internal.resource.IResourceFragment#handleResourceFragment(java.lang.String)
		 */
		public boolean handleResourceFragment(String id) {
			if(this.id.equals(id)) {
				return true;
			}
			
			return false;
		}

		/* (non-Javadoc)
		 * @see net.galbenia.ajax.internal.resource.IResourceFragment#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
		 */
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			return this.value.toCharArray();
		}
		
	}
	
	/**
	 * Renders the content for 'dojo_js' in the template HTML
	 * file.
	 * This fragment provider returns the dojo.js path including
	 * the page ID, as well as the locale, and optional debug
	 * parameter
	 *
	 */
	public class DojoJsFragmentProvider implements IResourceFragmentProvider {
		private static final String DEBUG_TRUE_ATTR = "&debug=true";
		private static final String DEBUG = "debug";
		private static final String LOCALE_ATTR = "&locale=";
		private static final String DOJO_JS = "dojo_js";
		
		private String dojoJsPath = null;
		
		/**
		 * Constructs a new instance of the DojoJsFragmentProvider
		 * @param dojoJsPath a fully qualified path to the dojo.js
		 * file which has all the appropriate query parameters included
		 * in the URL
		 */
		public DojoJsFragmentProvider(String dojoJsPath) {
			this.dojoJsPath = dojoJsPath;
		}
		
		public long getLastModified() {
			return 0;
		}
		
		/* (non-Javadoc)
		 * @see net.galbenia.ajax.internal.resource.IResourceFragment#handleResourceFragment(java.lang.String)
		 */
		public boolean handleResourceFragment(String id) {
			if(DOJO_JS.equals(id)) {
				return true;
			} else {
				return false;
			}
		}

		/* (non-Javadoc)
		 * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
		 */
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			StringBuffer value = new StringBuffer();

			// Append the context path to the dojo.js resource
			value.append(request.getContextPath()+ dojoJsPath);
			
			// Append the locale attribute
			value.append(LOCALE_ATTR + request.getLocale().toString());
			
			// Check whether the request is in debug mode
			String debug = request.getParameter(DEBUG);
			
			// If we are in debug mode, then append the debug attribute
			if(debug != null && debug.equalsIgnoreCase(String.valueOf(true))) {
				value.append(DEBUG_TRUE_ATTR);
			}
			
			return value.toString().toCharArray();
		}
		
	}

	/**
	 * The Style fragment provider serves up the URL of the
	 * application's CSS 
	 */
	public class StyleFragmentProvider implements IResourceFragmentProvider {
		private static final String DEBUG_TRUE_ATTR = "&debug=true";
		private static final String VER = "?ver=";
		private static final String DEBUG = "debug";
		private static final String STYLE = "style";
	
		private String version = null;
		/**
		 * Must be constructed with a valid version
		 * @param version
		 */
		public StyleFragmentProvider(String version) {
			this.version = version;
		}
		
		public long getLastModified() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see net.galbenia.ajax.internal.resource.IResourceFragment#handleResourceFragment(java.lang.String)
		 */
		public boolean handleResourceFragment(String id) {
			if(STYLE.equals(id)) {
				return true;
			} else {
				return false;
			}
		}

		/* (non-Javadoc)
		 * @see net.galbenia.ajax.internal.resource.IResourceFragment#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
		 */
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			StringBuffer value = new StringBuffer();

			// Append the context path and servlet alias 
			value.append( request.getContextPath()+ STYLE_SERVLET_ALIAS+ VER+ version);
			
			// Check whether the request is in debug mode
			String debug = request.getParameter(DEBUG);
			
			// If we are in debug mode, then append the debug attribute
			if(debug != null && debug.equalsIgnoreCase(String.valueOf(true))) {
				value.append(DEBUG_TRUE_ATTR);
			}
			
			return value.toString().toCharArray();
		}

		
	}
	
	public class ContextPathFragmentProvider implements IResourceFragmentProvider {
		private static final String CONTEXT_PATH = "contextPath";
		
		public long getLastModified() {
			return 0;
		}

		public char[] getResourceFragmentValue(HttpServletRequest request,
					HttpServletResponse response) {
			return request.getContextPath().toCharArray();
		}

		public boolean handleResourceFragment(String id) {
			if(CONTEXT_PATH.equals(id)) {
				return true;
			}
			
			return false;
		}
		
	}
	
	/**
	 * Provides the iconPath
	 *
	 */
	public class IconPathFragmentProvider implements IResourceFragmentProvider {
		private static final String ICON_PATH = "iconPath";
		private String iconPath = null;
		
		/**
		 * Constructs a new instance of the provider
		 * @param iconPath
		 */
		public IconPathFragmentProvider(String iconPath) {
			this.iconPath = iconPath;
		}
		
		public long getLastModified() {
			return 0;
		}

		public char[] getResourceFragmentValue(HttpServletRequest request,
							HttpServletResponse response) {
			return this.iconPath.toCharArray();
		}

		public boolean handleResourceFragment(String id) {
			if(ICON_PATH.equals(id)) {
				return true;
			}
			
			return false;
		}
	}
}
