/*
 * Serves an HTML page for one Ajax application. The page is built from a template resource whose
 * named fragments are filled in by fragment providers. The constructor hands the template URL and
 * an ordered list of providers to loadFragmentProviders. Most inner providers match one fixed
 * fragment id by exact, case-sensitive comparison and build their text from the current request.
 * The style and global-property providers also keep state that the listener callbacks update while
 * the servlet runs, so their output can change between requests without rebuilding the servlet.
 */
package net.galbenia.ajax.internal.ajaxapplication;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.JazzAjaxFrameworkException;
import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.framework.IServiceRegistration;
import net.galbenia.ajax.internal.ICSSBindingSetListener;
import net.galbenia.ajax.internal.IGlobalPropertyListener;
import net.galbenia.ajax.internal.ajaxmodule.AjaxModuleHttpRequest;
import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.debug.DebugEnabledFragmentProvider;
import net.galbenia.ajax.internal.debug.DebugIncludesFragmentProvider;
import net.galbenia.ajax.internal.javascript.Base64Converter;
import net.galbenia.ajax.internal.javascript.ContextInformationFragmentProvider;
import net.galbenia.ajax.internal.javascript.DirAttribFragmentProvider;
import net.galbenia.ajax.internal.javascript.JavaScriptDependencyGraph;
import net.galbenia.ajax.internal.javascript.JavaScriptModule;
import net.galbenia.ajax.internal.javascript.NoScriptFragmentProvider;
import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;
import net.galbenia.ajax.internal.resource.ResourceLoaderServlet;
import net.galbenia.ajax.internal.style.CSSDependencyGraph;
import net.galbenia.ajax.internal.style.CSSModule;
import net.galbenia.ajax.internal.style.ICSSDependencyListener;
import net.galbenia.ajax.model.IAjaxApplication;
import net.galbenia.ajax.model.ICSSBindingSet;
import net.galbenia.ajax.model.IGlobalProperty;
import net.galbenia.ajax.model.IRequiredPropertyProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AjaxApplicationServlet extends ResourceLoaderServlet implements ICSSDependencyListener, ICSSBindingSetListener, IGlobalPropertyListener
{
	private static Log logger = LogFactory.getLog(AjaxApplicationServlet.class);
	private static final long serialVersionUID = 1L;
	
	private static final String TEMPLATE_HTML = "resources/template.html"; //$NON-NLS-1$
	
	private static final String WORKBENCH_ID = "workbenchId"; //$NON-NLS-1$
	
	private static final String JSCLASS = "jsclass"; //$NON-NLS-1$
	
	private static final String DEFAULT_ICON_PATH = "net.galbenia.ajax/jazz.ico"; //$NON-NLS-1$
	
	/**
	 * Rule-count threshold used by countRules when it splits CSS module indexes into separate
	 * buffers; a module whose rules would bring the running count to this value or beyond starts a
	 * new buffer.
	 */
	private static final int DEFAULT_MAX_CSS_RULES = 4000;
		
	private CSSDependencyGraph cssDependencyGraph = null;
	
	private JavaScriptDependencyGraph javaScriptDependencyGraph = null;
		
	private JAFConfiguration jafConfiguration = null;
	
	private IInternalWebBundle coreWebBundle = null;
	
	private int maxCSSRules = DEFAULT_MAX_CSS_RULES;
	
	/**
	 * Kept as a field, assigned inside the provider list in the constructor, so the CSS listener
	 * callbacks can tell this same instance to recompute.
	 */
	private StyleFragmentProvider styleFragmentProvider = null;
	
	/**
	 * Kept so globalPropertiesAdded and globalPropertiesRemoved can change the id list that this
	 * provider renders.
	 */
	private GlobalPropertyFragmentProvider globalPropertyFragmentProvider = null;
	
	private IJazzAjaxFrameworkContext jazzAjaxFrameworkContext = null;
	
	/**
	 * Throws JazzAjaxFrameworkException, after logging, when the core bundle has no template
	 * resource, so no servlet is built without a page to fill.
	 */
	public AjaxApplicationServlet(IAjaxApplication ajaxApplication, IInternalWebBundle coreWebBundle, CSSDependencyGraph cssDependencyGraph, JavaScriptDependencyGraph javaScriptDependencyGraph, JAFConfiguration jafConfiguration, DebugIncludesFragmentProvider debugIncludesFragmentProvider, IJazzAjaxFrameworkContext jazzAjaxFrameworkContext) throws JazzAjaxFrameworkException
	{
		super();
		contentType = "text/html"; //$NON-NLS-1$
		// These fields must be set before the providers are created below, because the JavaScript
		// and style provider constructors read the dependency graphs and jafConfiguration from the
		// enclosing instance.
		this.cssDependencyGraph = cssDependencyGraph;
		this.javaScriptDependencyGraph = javaScriptDependencyGraph;
		this.jafConfiguration = jafConfiguration;
		this.coreWebBundle = coreWebBundle;
		this.pageStatusHandler = ajaxApplication.getStatusHandler();
		this.jazzAjaxFrameworkContext = jazzAjaxFrameworkContext;
		URL pageURL = coreWebBundle.getResource(TEMPLATE_HTML);    
		if (pageURL == null) {
			logger.error("Error registering Ajax Application Servlet. Unable to obtain a URL for ["+TEMPLATE_HTML+"]"); //$NON-NLS-1$ //$NON-NLS-2$
			throw new JazzAjaxFrameworkException("Error registering Ajax Application Servlet. Unable to obtain a URL for ["+TEMPLATE_HTML+"]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The ids of the inner providers here are jsclass, javascript, workbenchId, style,
		// iconPath, baseUrl, loadingMsg and globalProperties. The workbenchId value is wrapped in
		// double quotes, so an application id abc is substituted as "abc" with the quotes
		// included. When the application gives no icon path, DEFAULT_ICON_PATH is used.
		fragmentProviders = loadFragmentProviders(pageURL,
				new DebugEnabledFragmentProvider(),
				debugIncludesFragmentProvider,
				new StringFragmentProvider(JSCLASS,ajaxApplication.getJsclass()),
				new JavaScriptFragmentProvider(ajaxApplication.getJsclass(),ajaxApplication.getCssUri()),
				new StringFragmentProvider(WORKBENCH_ID,
						new StringBuilder().append('"').append(ajaxApplication.getId()).append('"').toString()),
				styleFragmentProvider = new StyleFragmentProvider(ajaxApplication.getCssUri(),ajaxApplication.getJsclass()),
				new ContextInformationFragmentProvider(jafConfiguration),
				ajaxApplication.getIconPath() == null ? new IconPathFragmentProvider(DEFAULT_ICON_PATH) : new IconPathFragmentProvider(ajaxApplication.getIconPath()),
				new BaseURLFragmentProvider(),
				new LoadingMsgFragmentProvider(),
				new NoScriptFragmentProvider(coreWebBundle),
				new DirAttribFragmentProvider(),
				globalPropertyFragmentProvider = new GlobalPropertyFragmentProvider()
				);
		startupTime = System.currentTimeMillis();
		// Registration comes after styleFragmentProvider is assigned, so a dependency change can
		// never reach cssDependencyChanged while that field is still null.
		cssDependencyGraph.addListener(this);
	}

	/**
	 * Any change to the CSS dependency graph triggers a full recount of the rule buffers; the
	 * passed module list is not read.
	 */
	public void cssDependencyChanged(List<Map<String, Object>> cssModules) {
		styleFragmentProvider.countRules();
	}
	
	/**
	 * Adding or removing binding sets rebuilds the style index string and version from scratch
	 * instead of applying only the change.
	 */
	public void cssBindingSetsAdded(ICSSBindingSet... cssBindingSets) {
		styleFragmentProvider.findCSS();
	}

	public void cssBindingSetsRemoved(ICSSBindingSet... cssBindingSets) {
		styleFragmentProvider.findCSS();
	}

	/**
	 * Each property contributes its id, and the provider later uses that id to look up a matching
	 * IRequiredPropertyProvider service on each request.
	 */
	public void globalPropertiesAdded(IGlobalProperty... globalProperties) {
		for (IGlobalProperty globalProperty : globalProperties) {
			globalPropertyFragmentProvider.addGlobalPropertyId(globalProperty.getId());
		}
	}

	public void globalPropertiesRemoved(IGlobalProperty... globalProperties) {
		for (IGlobalProperty globalProperty : globalProperties) {
			globalPropertyFragmentProvider.removeGlobalPropertyId(globalProperty.getId());
		}
	}

	/**
	 * Removes the CSS listener that the constructor registered, so the graph stops calling back
	 * into a destroyed servlet.
	 */
	public void destroy() {
		cssDependencyGraph.removeListener(this);
	}

	/**
	 * Returns the same fixed text on every request for one fragment id; the value is converted to
	 * a char array on each call.
	 */
	public class StringFragmentProvider implements IResourceFragmentProvider
	{	
		private String str = null;
		private String id = null;
		public StringFragmentProvider(String id, String str)
		{
			super();
			this.str = str;
			this.id = id;
		}
		
		public long getLastModified() {
			return 0;
		}
		
		public boolean handleResourceFragment(String id)
		{
			if (this.id.equals(id))
				return true;
			else
				return false;
		}
		
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
		{
			return str.toCharArray();
		}
	}
	
	/**
	 * Renders the URL of the application's JavaScript bundle. The module index and version are
	 * read once in the constructor, so later changes to the JavaScript module are not reflected in
	 * the URL.
	 */
	public class JavaScriptFragmentProvider implements IResourceFragmentProvider
	{	
		private static final String JAVASCRIPT = "javascript"; //$NON-NLS-1$
		private static final String DEBUG_TRUE_ATTR = "debug="+true; //$NON-NLS-1$
		private static final String DEBUG_DOJO_TRUE_ATTR = "debugDojo="+true; //$NON-NLS-1$
		private String index = ""; //$NON-NLS-1$
		
		private long versionId = 0;
		
		public JavaScriptFragmentProvider(String jsclass, String cssUri)
		{
			super();
			JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(jsclass);
			// The module index is stored in its Base64Converter form because it becomes a path
			// segment of the URL.
			this.index = Base64Converter.intToBase64(jsModule.getIndex());
			versionId = jsModule.getVersionId();
		}
		
		public long getLastModified() {
			return 0;
		}
		
		/**
		 * Builds context path, web UI prefix, "_js/", locale, "/", version, "/", index. For
		 * example, with locale en_US and version 7 the tail is _js/en_US/7/ followed by the
		 * encoded index.
		 */
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
		{
			StringBuffer value = new StringBuffer();
			
			value.append(request.getContextPath());
			value.append(jafConfiguration.getWebUIPrefixPath());
			value.append("_js");//$NON-NLS-1$
			value.append('/');
			value.append(request.getLocale().toString());
			value.append('/');
			value.append(versionId);
			value.append('/');
			value.append(index);
			String debug = request.getParameter("debug");  //$NON-NLS-1$
			String debugDojo = request.getParameter("debugDojo");
			// The debug parameter wins when both are present and true; the check ignores case, so
			// debug=TRUE also matches.
			if (debug != null && debug.equalsIgnoreCase(String.valueOf(true))) {
				value.append('?');
				value.append(DEBUG_TRUE_ATTR);
			}
			else if (debugDojo != null && debugDojo.equalsIgnoreCase(String.valueOf(true))) {
				value.append('?');
				value.append(DEBUG_DOJO_TRUE_ATTR);
			}
			return value.toString().toCharArray();
		}
		
		public boolean handleResourceFragment(String id)
		{
			if (JAVASCRIPT.equals(id))
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Renders a stylesheet link whose index string and version combine the application's own CSS
	 * module with every CSS module the application's JavaScript module references. The listener
	 * callbacks recompute this state, and all state-touching methods are synchronized so a request
	 * never reads a buffer while it is being rebuilt.
	 */
	public class StyleFragmentProvider implements IResourceFragmentProvider
	{
		private static final String DEBUG_TRUE_ATTR = "?debug=true"; //$NON-NLS-1$
		private static final String DEBUG = "debug"; //$NON-NLS-1$
		private static final String STYLE = "style"; //$NON-NLS-1$
		/**
		 * Concatenated encoded indexes of the CSS modules found by findCSS; this is replaced, not
		 * appended to, on each rebuild.
		 */
		private StringBuffer indexes = null;
		private long versionId = 0; 
        /**
         * Buffers of encoded indexes, each kept under maxCSSRules rules where possible, rebuilt by
         * countRules.
         */
        private List<StringBuffer> cssIndexList = new ArrayList<StringBuffer>();
        private String jsclass = null;
        private String cssUri = null;
	
		public StyleFragmentProvider(String cssUri, String jsclass) {
			super();
            this.jsclass = jsclass;
	        this.cssUri = cssUri;
	        // findCSS runs first so that indexes is never null when the first request arrives.
	        findCSS();
	        countRules();
			
		}

		public long getLastModified() {
			return 0;
		}

		public boolean handleResourceFragment(String id) {
			if (STYLE.equals(id))
				return true;
			else
				return false;
		}

		/**
		 * The debug flag is true only when the debug parameter equals "true" in any case; the Dojo
		 * CSS import flag is always passed as true.
		 */
		public synchronized char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
			StringBuffer value = new StringBuffer();
	        
	        boolean debugOn = false;
	        String debug = request.getParameter(DEBUG);
			if (debug != null && debug.equalsIgnoreCase(String.valueOf(true)))
				debugOn = true;
			writeStyleServletLink(value, debugOn, indexes.toString(), request.getContextPath(), true);
			
			return value.toString().toCharArray();
		}

		private void writeStyleServletLink(StringBuffer value, boolean debug, String index, String contextPath, boolean importDojoCSS) {
			value.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"");
			value.append(contextPath);
			value.append(jafConfiguration.getWebUIPrefixPath());
			value.append("_style"); //$NON-NLS-1$
			value.append('/');
			value.append(versionId);
			value.append('/');
			value.append(index);
			// With debug on, the query reads ?debug=true&importDojoCSS=true; without it, only
			// ?importDojoCSS=true.
			if (debug) {
				value.append(DEBUG_TRUE_ATTR);
				value.append("&importDojoCSS="+importDojoCSS);
			} else {
				value.append("?importDojoCSS="+importDojoCSS);
			}
			value.append("\"/>\n");
		}
		
        /**
         * Walks every module in the CSS graph and groups their encoded indexes into buffers by
         * rule count. The list is cleared first, so each call starts over rather than merging with
         * the previous grouping.
         */
        public synchronized void countRules()
        {
        	cssIndexList.clear();
        	int currentRuleCount = 0;
        	int totalRuleCount = 0;
        	int currentIndex = 0;
            Iterator<CSSModule> itr = cssDependencyGraph.allModules();
            while (itr.hasNext())
            {
                CSSModule cssModule = itr.next();
                
                //Skip dojo CSS aka 'dijit' from being indexed
                if (!cssModule.getNamespace().equals("org.dojotoolkit.dijit")  //$NON-NLS-1$
        				&& !cssModule.getNamespace().equals("org.dojotoolkit.dojox")){ //$NON-NLS-1$
	                // Example with maxCSSRules 4000 and modules of 3000, 1500 and 500 rules. The
	                // first module opens buffer 0 because the list is empty. The second gives
	                // 4500, which is 4000 or more, so it moves to buffer 1 with a running count of
	                // 1500. The third gives 2000 and stays in buffer 1.
	                int ruleCount = cssModule.getRuleCount();
	                //Compare total count to max count to see if we should create new CSS Index List.
	                //The first module opens the first list, however many rules it has.
	                if (!cssIndexList.isEmpty() && currentRuleCount + ruleCount >= maxCSSRules) {
	                	logger.debug("Max CSS rules exceeded. Moving to new CSS Buffer ["+(currentRuleCount + ruleCount)+"]"); //$NON-NLS-1$
	                	//Max rules exceeded so move to next CSS index list
	                	currentIndex = currentIndex + 1;
	                	//Set current rule count = ruleCount
	                	currentRuleCount = ruleCount;
	                } else {
	                	currentRuleCount = currentRuleCount + ruleCount;
	                }                                    
	                // The total covers every indexed module and is used only in the closing debug
	                // log.
	                totalRuleCount = totalRuleCount + ruleCount;
	                //Now place index in the current CSS Index List
	                StringBuffer cssIndexes = null;
	                // When currentIndex equals the list size, get throws and the exception is
	                // swallowed, so cssIndexes stays null and a new buffer is created below.
	                try {
	                	cssIndexes = cssIndexList.get(currentIndex);
	                } catch (Exception ex){}
	                if (cssIndexes == null) {
	                	logger.debug("CSS Buffer for index ["+currentIndex+"] not found. Creating new one"); //$NON-NLS-1$
	                	cssIndexes = new StringBuffer();
	    	            // currentIndex grows by at most one per module, so this insert always
	    	            // lands at the end of the list.
	    	            cssIndexList.add(currentIndex, cssIndexes);
	                }
	                cssIndexes.append(Base64Converter.intToBase64(cssModule.getIndex()));
                }
            }
            logger.debug("Total CSS rules found = "+totalRuleCount+" placed in "+cssIndexList.size()+" CSS Index List(s)");
        }

        /**
         * Rebuilds the index string and version. The application's cssUri module comes first, then
         * each distinct CSS URI of the JavaScript module in order. Modules that cannot be found
         * are logged and skipped.
         */
        public synchronized void findCSS()
        {
        	indexes = new StringBuffer();
        	// Resetting the version to zero lets the check at the end detect that no CSS module
        	// was found.
        	versionId = 0;
	        if (cssUri != null)
	        {
	        	CSSModule cssModule = cssDependencyGraph.findModule(cssUri);
	            if (cssModule != null)
	            {
	            	indexes.append(Base64Converter.intToBase64(cssModule.getIndex()));
	                versionId = cssModule.getVersionId();
	            } else {
	            	logger.error("Failed to locate a CSS Module for ["+cssUri+']');
	            }
	        }
	        // Look for CSS in JS modules
	        List<String> seen = new ArrayList<String>();
	        JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(jsclass);
	        // The seen list drops repeated URIs, so a module referenced twice contributes its
	        // index and version once.
	        for (String cssModuleURI : jsModule.getAllCssURIs())
	        {
	        	if (!seen.contains(cssModuleURI)) {
	        		seen.add(cssModuleURI);
		            CSSModule cssModule = cssDependencyGraph.findModule(cssModuleURI);
		            if (cssModule != null)
		            {
		                // Versions are summed. For example, a cssUri module at version 5 plus two
		                // referenced modules at versions 2 and 3 gives 10.
		                versionId += cssModule.getVersionId();
		                indexes.append(Base64Converter.intToBase64(cssModule.getIndex()));
		            } else {
		            	logger.error("Failed to locate a CSS Module for ["+cssModuleURI+']');
		            }
	        	}
	        }
	        // When no CSS module was found, or all found versions add up to zero, the JavaScript
	        // module's version is used so the URL still carries a version.
	        if (versionId == 0)
				versionId = jsModule.getVersionId();
        }
	}
	
	public class IconPathFragmentProvider implements IResourceFragmentProvider
	{
		private static final String ICON_PATH = "iconPath"; //$NON-NLS-1$
		
		private String iconPath = null;
		
		public IconPathFragmentProvider(String iconPath)
		{
			super();
			this.iconPath = iconPath;
		}
		
		public long getLastModified() {
			return 0;
		}
		
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
		{
			// The icon path is appended directly after the web UI prefix, with no separator added
			// between them.
			return new StringBuilder().append(request.getContextPath()).append(jafConfiguration.getWebUIPrefixPath()).append(iconPath).toString().toCharArray();
		}
		
		public boolean handleResourceFragment(String id)
		{
			if (ICON_PATH.equals(id))
				return true;
			else
				return false;
		}
	}

	/**
	 * Produces the context path and web UI prefix followed by "dojo/".
	 */
	public class BaseURLFragmentProvider implements IResourceFragmentProvider
	{
		private static final String BASE_URL = "baseUrl"; //$NON-NLS-1$
			
		public long getLastModified() {
			return 0;
		}
		
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
		{
			CharArrayWriter value = new CharArrayWriter();
			value.append(request.getContextPath());
			value.append(jafConfiguration.getWebUIPrefixPath());
			value.append("dojo/");
			return value.toCharArray();
		}
		
		public boolean handleResourceFragment(String id)
		{
			if (BASE_URL.equals(id))
				return true;
			else
				return false;
		}
	}

	/**
	 * Renders the localized loading message for the request's locale and caches one message per
	 * locale string.
	 */
	public class LoadingMsgFragmentProvider implements IResourceFragmentProvider
	{
		private static final String LOADING_MSG = "loadingMsg"; //$NON-NLS-1$
		private static final String LOADING_MSG_KEY = "loading.msg"; //$NON-NLS-1$
		private static final String DEFAULT_LOADING_MSG = "Loading"; //$NON-NLS-1$
		
		private Map<String,String> loadingMsgMap = null;
		
		public LoadingMsgFragmentProvider()
		{
			super();
			loadingMsgMap = new HashMap<String,String>();
		}
		
		public long getLastModified() {
			return 0;
		}

		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
		{
			Locale locale = request.getLocale();
			String msg;
			// The map is a plain HashMap shared by concurrent requests, so every lookup and insert
			// is done under its lock.
			synchronized (loadingMsgMap)
			{
				msg = loadingMsgMap.get(locale.toString());
				if (msg == null)
				{
					// When the bundle has no loading.msg entry, the default "Loading" is used, and
					// that default is cached as well, so the bundle is asked only once per locale.
					Properties localizationProperties = coreWebBundle.getLocaleMessages(locale);
					msg = localizationProperties.getProperty(LOADING_MSG_KEY);
					if (msg == null)
						msg = DEFAULT_LOADING_MSG;
					loadingMsgMap.put(locale.toString(), msg);
				}
				return msg.toCharArray();
			}
		}
		
		public boolean handleResourceFragment(String id)
		{
			if (LOADING_MSG.equals(id))
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Writes the output of each registered global-property provider, in the order the ids were
	 * added.
	 */
	public class GlobalPropertyFragmentProvider implements IResourceFragmentProvider
	{
		private static final String GLOBAL_PROPERTIES = "globalProperties"; //$NON-NLS-1$
		
		private List<String> globalPropertyIdList = null;
		
		public GlobalPropertyFragmentProvider()
		{
			super();
			// A copy-on-write list lets the request loop iterate without a lock while ids are
			// added or removed; each request sees the list as it stood when the loop began.
			globalPropertyIdList = new CopyOnWriteArrayList<String>();
		}
		
		public long getLastModified() {
			return 0;
		}
		
		/**
		 * Duplicate ids are kept; removeGlobalPropertyId drops only the first matching entry.
		 */
		synchronized void addGlobalPropertyId(String id)
		{
			this.globalPropertyIdList.add(id);
		}
		
		synchronized void removeGlobalPropertyId(String id)
		{
			this.globalPropertyIdList.remove(id);
		}

		/**
		 * Outputs are joined with no separator. An unavailable service, or one that returns null,
		 * is logged and skipped, so the remaining ids are still written.
		 */
		public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
		{
			CharArrayWriter caw = new CharArrayWriter();
			for (String id : globalPropertyIdList)
			{
				try {
					IServiceRegistration serviceRegistration = jazzAjaxFrameworkContext.getService(IRequiredPropertyProvider.class.getName(), id);
					if (serviceRegistration.isAvailable())
					{
						IRequiredPropertyProvider requiredPropertyProvider = (IRequiredPropertyProvider)serviceRegistration.getService();
						if (requiredPropertyProvider != null)
						{
							// Each call gets its own AjaxModuleHttpRequest wrapping the current
							// request.
							caw.write(requiredPropertyProvider.getRequiredProperty(id, new AjaxModuleHttpRequest(request)));
						}
						else
							logger.error("Global Property Handler ["+id+"] is unavailable");
					}
					else
						logger.error("Global Property Handler ["+id+"] is unavailable");
				} catch (IOException e) {
					// A write failure for one id is logged, and the loop moves on to the next id.
					logger.error("Failed to call Global Property Handler ["+id+']', e);
					continue;
				}
			}
			return caw.toCharArray();
		}
		
		public boolean handleResourceFragment(String id)
		{
			if (GLOBAL_PROPERTIES.equals(id))
				return true;
			else
				return false;
		}
	}
}
