/*
 * Renders the HTML page for one Ajax module by filling the named fragments of a static template
 * taken from the core web bundle on each request. The constructor stores the module, both
 * dependency graphs, the configuration and the converted DOM, then passes twelve fragment
 * providers to the inherited loadFragmentProviders. Each provider claims one fragment id through
 * handleResourceFragment and builds that fragment's text from the request. The StatusHandler is
 * installed as the page status handler: it resolves the module's handler service, calls its
 * process method with the shared AjaxModuleContext, and checks the required property services. The
 * style, script, debug and required-property providers then read aggregated modules and context
 * parameters from that same context. The service override can replace the request's context path
 * with an encoded _proxyURL parameter, so every URL built from getContextPath starts with the
 * proxy URL.
 */
package net.galbenia.ajax.internal.ajaxmodule;

import com.ibm.sistdase.json.JSONSerializer;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.IJazzAjaxFrameworkRegistry;
import net.galbenia.ajax.JazzAjaxFrameworkException;
import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.framework.IServiceRegistration;
import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.debug.DebugEnabledFragmentProvider;
import net.galbenia.ajax.internal.debug.DebugUtility;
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
import net.galbenia.ajax.model.DefaultAjaxModuleHandler;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleHandler;
import net.galbenia.ajax.model.IRequiredPropertyProvider;
import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* This class is the servlet
* that renders the Ajax Module Page.
*
*/
public class AjaxModuleServlet extends ResourceLoaderServlet {
  private static Log logger = LogFactory.getLog(AjaxModuleServlet.class);
  
  private static final long serialVersionUID = 1L;
  /**
   * Path, inside the core web bundle, of the template whose fragments the providers fill; the
   * constructor throws if the bundle has no resource at this path.
   */
  private static final String AJAXMODULE_HTML = "resources/ajaxmodule.html";

  private IAjaxModule ajaxModule = null;
  private CSSDependencyGraph cssDependencyGraph = null;
  private JavaScriptDependencyGraph javaScriptDependencyGraph = null;
  private JAFConfiguration jafConfiguration = null;
  /**
   * Converted markup for the module, written unchanged by AjaxModuleDomFragmentProvider; a null
   * value gives an empty fragment.
   */
  private String dom = null;
  /**
   * Built from the registry in the constructor and passed to the handler's process call; the
   * style, script, debug and required-property providers read aggregated modules and context
   * parameters from it.
   */
  private AjaxModuleContext ajaxModuleContext = null;
  /**
   * Set to a DefaultAjaxModuleHandler in the constructor when the module names no handler id;
   * otherwise it stays null until StatusHandler.checkStatus takes it from the service
   * registration.
   */
  private IAjaxModuleHandler handler = null;
  /**
   * Looked up lazily in checkStatus, looked up again whenever it reports itself unavailable, and
   * released in destroy.
   */
  private IServiceRegistration handlerRegistration = null;
  private IJazzAjaxFrameworkContext jazzAjaxFrameworkContext = null;
  
  /**
  * Instantiate the Ajax Module Servlet
  * 
  * 
  * <p>
  * This class assumes all information necessary to
  * render the page has been calculated by previous
  * phases of processing.
  * </p>
  *  
  * @param coreWebBundle     WebBundle representing the FW itself
  * @param ajaxModule        Ajax Module Definition
  * @param cssDependencyGraph Graph containing all style resources
  * @param javaScriptDependencyGraph Graph containing all javascript resources
  * @param jafConfiguration     Configuration data
  * @param jazzAjaxFrameworkRegistry Registry of available Ajax Modules 
  * @param jazzAjaxFrameworkContext  Context for Service Lookups
  * @param dom                       Converted DOM for this Ajax Module Page
  *                                            
  * @throws JazzAjaxFrameworkException
  *                                  If an error occurs trying to 
  *                                  determine the location of the 
  *                                  static HTML content in the Bundle.
  */
  public AjaxModuleServlet(IInternalWebBundle coreWebBundle,
                           IAjaxModule ajaxModule,
                           CSSDependencyGraph cssDependencyGraph,
                           JavaScriptDependencyGraph javaScriptDependencyGraph,
                           JAFConfiguration jafConfiguration, 
                           IJazzAjaxFrameworkRegistry jazzAjaxFrameworkRegistry,
                                    IJazzAjaxFrameworkContext jazzAjaxFrameworkContext,
                           String dom) throws JazzAjaxFrameworkException {
   this.contentType = "text/html";  
   // These fields must be set before the fragment providers are created below, because the
   // JavaScriptFragmentProvider constructor reads ajaxModule and javaScriptDependencyGraph.
   this.ajaxModule = ajaxModule;
   this.cssDependencyGraph = cssDependencyGraph;
   this.javaScriptDependencyGraph = javaScriptDependencyGraph;
   this.jafConfiguration = jafConfiguration;            
    this.ajaxModuleContext = new AjaxModuleContext(jazzAjaxFrameworkRegistry);
    this.dom = dom;
    this.jazzAjaxFrameworkContext = jazzAjaxFrameworkContext;
    // Obtain the URL for the base content
    URL pageURL = coreWebBundle.getResource(AJAXMODULE_HTML);
    // Without the template there is nothing to fill, so construction fails here instead of on the
    // first request.
    if (pageURL == null) {
      logger.error("Error registering Ajax Module Servlet. Unable to obtain a URL for [" + AJAXMODULE_HTML + "]");
      throw new JazzAjaxFrameworkException(
              "Error registering Ajax Module Servlet. Unable to obtain a URL for ["
                      + AJAXMODULE_HTML + "]");
    }
    
           
            // A module without a handler id gets a default handler at once; a module with an id
            // has its handler resolved on each request in StatusHandler.
            if (ajaxModule.getHandlerId() == null) {
              handler = new DefaultAjaxModuleHandler();
            }
            this.pageStatusHandler = new StatusHandler();
            // Initialize the Resource Fragment Providers
            IResourceFragmentProvider[] fragmentProviders = new IResourceFragmentProvider[12];
            // Each provider answers for one fragment id. The array is sized for exactly the twelve
            // providers created here, so adding a provider also means growing the size.
            fragmentProviders[0] = new StyleFragmentProvider();
            fragmentProviders[1] = new AjaxModuleDomFragmentProvider();
            fragmentProviders[2] = new DebugEnabledFragmentProvider();
            fragmentProviders[3] = new BaseURLFragmentProvider();
            fragmentProviders[4] = new JavaScriptFragmentProvider();
            fragmentProviders[5] = new DebugIncludesFragmentProvider();
            fragmentProviders[6] = new ContextInformationFragmentProvider(
                    jafConfiguration);
            fragmentProviders[7] = new AjaxModuleClassFragmentProvider();
            fragmentProviders[8] = new AjaxModuleIdFragmentProvider();
            fragmentProviders[9] = new RequiredPropertiesFragmentProvider();
            fragmentProviders[10] = new NoScriptFragmentProvider(coreWebBundle);
            fragmentProviders[11] = new DirAttribFragmentProvider();
            // The inherited loadFragmentProviders receives the template URL together with the
            // providers, and its result replaces the inherited field.
            this.fragmentProviders = loadFragmentProviders(pageURL,
                    fragmentProviders);
            startupTime = System.currentTimeMillis();
  }  
  
  
  
  @Override
  protected void service(HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {
    // When the _proxyURL parameter is present, it is encoded and then used as the context path;
    // when it is absent, the result is null and the request passes through unchanged.
    final String contextPath = encodeProxyURL(request.getParameter("_proxyURL"));
    if (contextPath != null) {
      // The wrapper overrides only getContextPath. As a result, every provider that builds a URL
      // from request.getContextPath() (style, script, base URL and debug includes) prefixes that
      // URL with the proxy value.
      HttpServletRequest newRequest = new HttpServletRequestWrapper(request) {
        @Override
        public String getContextPath() {
          return contextPath;
        }
      };
      super.service(newRequest, response);
    } else {
      super.service(request, response);
    }
  }

  /**
   * percent-encode the characters of the proxy URL that would end the attribute or
   * JavaScript string the context path is written into
   */
  private static String encodeProxyURL(String proxyURL) {
    if (proxyURL == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : proxyURL.toCharArray()) {
      // Control characters, space and the six listed characters become %XX with two uppercase hex
      // digits; for example "/app x" becomes "/app%20x" and a double quote becomes %22. Every
      // other character, including non-ASCII ones, is copied unchanged.
      if (c <= ' ' || "\"'<>\\&".indexOf(c) != -1) {
        sb.append(String.format("%%%02X", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public void destroy() {
    // Unget the service
            if (handlerRegistration != null) {
              // Only a registration acquired by checkStatus is released; a module without a
              // handler id never acquires one.
              jazzAjaxFrameworkContext.ungetService(handlerRegistration);
            }
  }

  
  /**
   * checkStatus returns true after it has sent an error response itself, and false when rendering
   * may go on. It resolves the handler, then either lets the handler take over or calls process
   * and checks the required property services.
   */
  public class StatusHandler implements IResourceLoaderStatusHandler {

    public boolean checkStatus(HttpServletRequest request,
            HttpServletResponse response) {
      // Check if there is an associated Handler, if so it must be locatable
      if (ajaxModule.getHandlerId() != null) {
        // the registration is shared by id, another servlet may have found the service
        // through it, so the handler is always taken from it
        synchronized (this) {
          // The registration is reused while it stays available and is fetched again otherwise;
          // the lock is held on this StatusHandler instance, of which the servlet creates one.
          if (handlerRegistration == null || !handlerRegistration.isAvailable()) {
            handlerRegistration = jazzAjaxFrameworkContext.getService(
                    IAjaxModuleHandler.class.getName(), ajaxModule.getHandlerId());
          }
          // The handler field is refreshed from the registration on every call, even when the
          // registration was reused.
          handler = (IAjaxModuleHandler) handlerRegistration.getService();
        }
        // If the service is still unavailable after the lookup, a 500 error is sent and true is
        // returned to signal that the response has already been handled.
        if (!handlerRegistration.isAvailable()) {
          try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Module Handler for ajax module [" + ajaxModule.getId()
                            + "] is unavailable");
          } catch (IOException e) {
            // do nothing
          }
          return true;
        }
      }

      // if this handler implements IResourceLoaderStatusHandler, let it
      // handle the status.
      if (handler instanceof IResourceLoaderStatusHandler) {
        // A handler that implements the status interface replaces the rest of this method: process
        // is not called and required properties are not checked here.
        return ((IResourceLoaderStatusHandler) handler).checkStatus(request,
                response);
      }
      // now call process on the handler
      handler
              .process(ajaxModule, ajaxModuleContext, new AjaxModuleHttpRequest(request));
      // Check that each required property is available
      String badPropertyHandlerId = checkRequiredPropertyHandlers(ajaxModule);
      // The page module's own required properties are checked first; the first missing provider id
      // stops the check and produces a 500 error.
      if (badPropertyHandlerId != null) {
        try {
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                  "A Required Property Handler [" + badPropertyHandlerId
                          + "] for ajax module [" + ajaxModule.getId()
                          + "] is unavailable");
        } catch (IOException e) {
          // do nothing
        }
        return true;
      }
      // Check the required property handlers of any aggregated modules
      for (IAjaxModule containedAjaxModule : ajaxModuleContext.getAjaxModules()) {
        badPropertyHandlerId = checkRequiredPropertyHandlers(containedAjaxModule);
        if (badPropertyHandlerId != null) {
          try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "A Required Property Handler [" + badPropertyHandlerId
                            + "] for ajax module [" + ajaxModule.getId()
                            + "] is unavailable");
          } catch (IOException e) {
            // do nothing
          }
          return true;
        }
      }
      // No error discovered
      return false;
    }

    /**
     * check if all of the required property handlers are available
     */
    private String checkRequiredPropertyHandlers(IAjaxModule ajaxModule) {
      // Returns the first required property id whose provider service is not available, or null
      // when the module lists none or all are available; for example, for ids [a, b] with only b
      // missing, it checks a and then returns b.
      String badPropertyHandlerId = null;
      if (ajaxModule.getRequiredPropertyIds() == null) {
        return badPropertyHandlerId;
      }
      for (String requiredPropertyId : ajaxModule.getRequiredPropertyIds()) {
        IServiceRegistration serviceRegistration = jazzAjaxFrameworkContext
                .getService(IRequiredPropertyProvider.class.getName(),
                        requiredPropertyId);
        // Only availability is checked here; RequiredPropertiesFragmentProvider later fetches the
        // same services to write their values.
        if (!serviceRegistration.isAvailable()) {
          badPropertyHandlerId = requiredPropertyId;
          break;
        }
      }
      return badPropertyHandlerId;
    }

  }

  /**
   * Fills the style fragment with a URL for the combined stylesheet. The URL is keyed by the sum
   * of the CSS modules' version ids and their concatenated indexes, so a change in any version
   * yields a new URL.
   */
  public class StyleFragmentProvider implements IResourceFragmentProvider {

    private static final String STYLE = "style";
    private static final String DEBUG_TRUE_ATTR = "?debug=true";

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getLastModified()
     */
    public long getLastModified() {
      // Returns 0, as do all providers in this servlet except RequiredPropertiesFragmentProvider.
      return 0;
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public char[] getResourceFragmentValue(HttpServletRequest request,
            HttpServletResponse response) {
      // Generate a cache key for style and return it
      long cumulativeVersionId = 0;
      StringBuffer indexes = new StringBuffer();
      // seen holds the CSS URIs already counted and is shared across the page module, the
      // aggregated modules and the widget, so a stylesheet listed twice adds its version and index
      // only once.
      List<String> seen = new ArrayList<String>();
      if (ajaxModule.getCSSModuleURIs() != null) {
        cumulativeVersionId = addCSSModules(cumulativeVersionId, indexes,
                ajaxModule, seen);
      }
      
      for (IAjaxModule containedAjaxModule : ajaxModuleContext.getAjaxModules()) {
        if (containedAjaxModule.getCSSModuleURIs() != null) {
          cumulativeVersionId = addCSSModules(cumulativeVersionId, indexes,
                  containedAjaxModule, seen);    
        }

      }
      // Get style info for the widget class too
      JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(ajaxModule.getWidgetClass());
      // CSS pulled in by the widget's JavaScript module is added last, using the same seen list
      // and the same rules as addCSSModules.
      for (String cssModuleURI : jsModule.getAllCssURIs()) {
        if (!seen.contains(cssModuleURI)) {
                seen.add(cssModuleURI);
                CSSModule cssModule = cssDependencyGraph.findModule(cssModuleURI);
                // A URI missing from the CSS graph is logged and left out of both the version sum
                // and the indexes.
                if (cssModule != null) {
                  cumulativeVersionId += cssModule.getVersionId();
                  indexes.append(Base64Converter.intToBase64(cssModule.getIndex()));
                } else {
                  logger.error(new StringBuilder(
                          "Failed to locate a CSS Module for [").append(
                          cssModuleURI).append(']').toString());
                }
              }
      }
      // fall back to the widget's version id when no CSS version was found
      if (cumulativeVersionId == 0) {
        // For example, when no CSS is found the sum stays at 0, so the widget module's own version
        // id is used, and the URL still changes with the widget.
        cumulativeVersionId = jsModule.getVersionId();
      }
      
      // Based on the versionId and indexes, create a key to lookup the string
      StringBuffer value = new StringBuffer();
      // Key layout: context path, prefix path, _style/, version sum, /, indexes. For example,
      // versions 3 and 4 with indexes i1 and i2 give <context><prefix>_style/7/i1i2, followed by
      // the query string.
      value.append(request.getContextPath());
      value.append(jafConfiguration.getWebUIPrefixPath());
      value.append("_style");
      value.append('/');
      value.append(cumulativeVersionId);
      value.append('/');
      value.append(indexes.toString());
      StringBuffer queryString = new StringBuffer();
      String debug = request.getParameter("debug");
      // When debug is true (in any case), debug=true is placed before importDojoCSS=true; either
      // way the query begins with exactly one question mark.
      if ((debug != null) && debug.equalsIgnoreCase(String.valueOf(true))) {
        queryString.append(DEBUG_TRUE_ATTR);
        queryString.append("&importDojoCSS=true");
      } else {
        queryString.append("?importDojoCSS=true");
      }
      // The raw proxy URL is URL-encoded as UTF-8 into the query, separately from the
      // percent-encoded context path set in service; if the encoding is reported unsupported, the
      // parameter is left out.
      String proxyURL = request.getParameter("_proxyURL");
      if (proxyURL != null) {
        try {
          queryString.append("&_proxyURL=" + URLEncoder.encode(proxyURL, "utf-8"));
        } catch (UnsupportedEncodingException e) {
          // leave the proxy URL out
        }
      }
      value.append(queryString);
      return value.toString().toCharArray();
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#handleResourceFragment(java.lang.String)
     */
    public boolean handleResourceFragment(String id) {
      // Claims only the fragment named style.
      if (STYLE.equals(id)) {
        return true;
      }
      return false;
    }

    /**
     * add the not yet seen CSS modules of the given module to the indexes
     * and return the updated cumulative version id
     */
    private long addCSSModules(long cumulativeVersionId, StringBuffer indexes,
                               IAjaxModule module, List<String> seen) {
      // Adds each unseen URI's version id to the running total and appends its converted index,
      // updating seen and indexes in place; for example, a total of 5 plus one new module of
      // version 2 returns 7.
      long versionId = cumulativeVersionId;
      for (String cssModuleURI : module.getCSSModuleURIs()) {
        if (!seen.contains(cssModuleURI)) {
          seen.add(cssModuleURI);
          CSSModule cssModule = cssDependencyGraph.findModule(cssModuleURI);
          if (cssModule != null) {
            versionId += cssModule.getVersionId();
            indexes.append(Base64Converter.intToBase64(cssModule.getIndex()));
          } else {
            logger.error(new StringBuilder(
                    "Failed to locate a CSS Module for [").append(
                    cssModuleURI).append(']').toString());
          }
        }
      }
      return versionId;
    }

  }

  /**
   * Writes the DOM string given to the servlet constructor unchanged; the result does not depend
   * on the request.
   */
  public class AjaxModuleDomFragmentProvider implements IResourceFragmentProvider {

    private static final String AJAX_MODULE_DOM = "ajaxModuleDOM";

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getLastModified()
     */
    public long getLastModified() {
      return 0;
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public char[] getResourceFragmentValue(HttpServletRequest request,
            HttpServletResponse response) {
      // Return the DOM if it exists
      if (dom != null) {
        return dom.toCharArray();
      }
      // A null DOM gives an empty fragment.
      return new char[0];
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#handleResourceFragment(java.lang.String)
     */
    public boolean handleResourceFragment(String id) {
      if (AJAX_MODULE_DOM.equals(id)) {
        return true;
      }
      return false;
    }

  }

  /**
   * Fills debugIncludes with one script tag per JavaScript module, placing dependencies before the
   * modules that use them, but only when debug is enabled for the request.
   */
  public class DebugIncludesFragmentProvider implements
          IResourceFragmentProvider {

    private static final String DEBUG_INCLUDES = "debugIncludes";

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getLastModified()
     */
    public long getLastModified() {
      return 0;
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public char[] getResourceFragmentValue(HttpServletRequest request,
            HttpServletResponse response) {
      // Outside debug mode the fragment is empty.
      if (!DebugUtility.isDebugEnabled(request)) {
        return new char[0];
      }
      // seen is shared between the page widget and every aggregated widget, so a module common to
      // several of them is written once.
      List<String> seen = new ArrayList<String>();
      JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(ajaxModule.getWidgetClass());
      StringBuffer sb = new StringBuffer();
      if (jsModule != null) {
        writeScriptTags(sb, jsModule, seen, request.getContextPath());
      }
      for (IAjaxModule containedAjaxModule : ajaxModuleContext.getAjaxModules()) {
        jsModule = javaScriptDependencyGraph.findByModuleName(containedAjaxModule.getWidgetClass());
        if (jsModule != null) {
          writeScriptTags(sb, jsModule, seen, request.getContextPath());
        }
      }
      return sb.toString().toCharArray();
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#handleResourceFragment(java.lang.String)
     */
    public boolean handleResourceFragment(String id) {
      if (DEBUG_INCLUDES.equals(id)) {
        return true;
      }
      return false;
    }

    /**
     * recursively write the script tags
     */
    private void writeScriptTags(StringBuffer sb, JavaScriptModule module,
                                 List<String> seen, String contextPath) {
      // A module is marked seen before its dependencies are visited, which stops a cycle from
      // recursing forever. A placeholder is marked but gets no tag, and its dependencies are not
      // visited through it.
      if (!seen.contains(module.getModuleName())) {
        seen.add(module.getModuleName());
        if (!module.isPlaceholder()) {
          Iterator<JavaScriptModule> itr = module.getDependencies();
          while (itr.hasNext()) {
            JavaScriptModule dependency = itr.next();
            // Dependencies are written first, so each script tag comes after the tags it relies
            // on.
            writeScriptTags(sb, dependency, seen, contextPath);
          }
          sb
                  .append("<script type=\"text/javascript\" src=\"");
          sb.append(contextPath);
          String prefix = jafConfiguration.getWebUIPrefix();
          // This provider uses getWebUIPrefix and inserts the slash itself, unlike the providers
          // that append getWebUIPrefixPath; for example, context /ctx, prefix web and URI /a.js
          // give src="/ctx/web/a.js?debug=true".
          if (prefix.length() > 0) {
            sb.append('/');
            sb.append(prefix);
          }
          sb.append(module.getExternalURI());
          sb.append("?debug=true\"></script>\n");
        }
      }
    }
  }

  /**
   * Fills baseUrl with the context path, the prefix path and dojo/; when service replaced the
   * context path, the proxy URL comes first instead.
   */
  public class BaseURLFragmentProvider implements IResourceFragmentProvider {

    private static final String BASE_URL = "baseUrl";

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getLastModified()
     */
    public long getLastModified() {
      return 0;
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public char[] getResourceFragmentValue(HttpServletRequest request,
            HttpServletResponse response) {
      CharArrayWriter value = new CharArrayWriter();
      value.append(request.getContextPath());
      value.append(jafConfiguration.getWebUIPrefixPath());
      value.append("dojo/");
      return value.toCharArray();

    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#handleResourceFragment(java.lang.String)
     */
    public boolean handleResourceFragment(String id) {
      if (BASE_URL.equals(id)) {
        return true;
      }
      return false;
    }

  }

  /**
   * Fills javascript with a URL for the combined script. The URL is keyed by locale, by the sum of
   * version ids, and by the concatenated indexes of the page widget and each distinct aggregated
   * widget.
   */
  public class JavaScriptFragmentProvider implements IResourceFragmentProvider {

    private static final String JAVASCRIPT = "javascript";
    private static final String DEBUG_TRUE_ATTR = "?debug=true";
    private static final String DEBUG_DOJO_TRUE_ATTR = "?debugDojo=true";
    /**
     * Computed once in the constructor from the page widget; each request starts from these values
     * and adds the aggregated widgets.
     */
    private String index = "";
    private long versionId = 0;

    /**
     * Constructor
     */
    public JavaScriptFragmentProvider() {
      // Runs while the servlet constructor creates this provider, so the outer fields read here
      // must already be assigned.
      JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(ajaxModule.getWidgetClass());
      index = Base64Converter.intToBase64(jsModule.getIndex());
      this.versionId = jsModule.getVersionId();
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getLastModified()
     */
    public long getLastModified() {
      return 0;
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public char[] getResourceFragmentValue(HttpServletRequest request,
            HttpServletResponse response) {
      StringBuffer value = new StringBuffer();
      long cumulativeVersionId = this.versionId;
      StringBuffer indexes = new StringBuffer();
      indexes.append(index);
      List<String> seen = new ArrayList<String>();
      for (IAjaxModule containedAjaxModule : ajaxModuleContext.getAjaxModules()) {
        // seen starts empty on each request and holds widget class names, so two aggregated
        // modules sharing a widget class add it only once.
        if (!seen.contains(containedAjaxModule.getWidgetClass())) {
          seen.add(containedAjaxModule.getWidgetClass());
          JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(containedAjaxModule.getWidgetClass());
          if (jsModule != null) {
            cumulativeVersionId += jsModule.getVersionId();
            indexes.append(Base64Converter.intToBase64(jsModule.getIndex()));
          } else {
            // A widget missing from the JavaScript graph is logged and left out of both the sum
            // and the indexes.
            logger.error(new StringBuilder(
                    "Failed to locate a JS Module for [").append(
                    containedAjaxModule.getWidgetClass()).append(']')
                    .toString());
          }
        }
      }
      // Create a key to lookup the string
      value.append(request.getContextPath());
      value.append(jafConfiguration.getWebUIPrefixPath());
      value.append("_js");
      value.append('/');
      // The locale segment gives each locale its own URL; for example, en_US with versions 2 and 3
      // and indexes i1 and i2 gives <context><prefix>_js/en_US/5/i1i2.
      value.append(request.getLocale().toString());
      value.append('/');
      value.append(cumulativeVersionId);
      value.append('/');
      value.append(indexes.toString());
      String debug = request.getParameter("debug");
      String debugDojo = request.getParameter("debugDojo");
      // debug takes precedence over debugDojo; when neither is true, no query string is added.
      if ((debug != null) && debug.equalsIgnoreCase(String.valueOf(true))) {
        value.append(DEBUG_TRUE_ATTR);
      } else if ((debugDojo != null)
              && debugDojo.equalsIgnoreCase(String.valueOf(true))) {
        value.append(DEBUG_DOJO_TRUE_ATTR);
      }
      return value.toString().toCharArray();
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#handleResourceFragment(java.lang.String)
     */
    public boolean handleResourceFragment(String id) {
      if (JAVASCRIPT.equals(id)) {
        return true;
      }
      return false;
    }

  }

  /**
   * Fills ajaxModuleClass with the page module's widget class name.
   */
  public class AjaxModuleClassFragmentProvider implements
          IResourceFragmentProvider {

    private static final String AJAX_MODULE_CLASS = "ajaxModuleClass";

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getLastModified()
     */
    public long getLastModified() {
      return 0;
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public char[] getResourceFragmentValue(HttpServletRequest request,
            HttpServletResponse response) {
      return ajaxModule.getWidgetClass().toCharArray();
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#handleResourceFragment(java.lang.String)
     */
    public boolean handleResourceFragment(String id) {
      if (AJAX_MODULE_CLASS.equals(id)) {
        return true;
      }
      return false;
    }

  }

  /**
   * Fills ajaxModuleId with the page module's id.
   */
  public class AjaxModuleIdFragmentProvider implements IResourceFragmentProvider {

    private static final String AJAX_MODULE_ID = "ajaxModuleId";

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getLastModified()
     */
    public long getLastModified() {
      return 0;
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public char[] getResourceFragmentValue(HttpServletRequest request,
            HttpServletResponse response) {
      return ajaxModule.getId().toCharArray();
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#handleResourceFragment(java.lang.String)
     */
    public boolean handleResourceFragment(String id) {
      if (AJAX_MODULE_ID.equals(id)) {
        return true;
      }
      return false;
    }

  }

  /**
   * Fills requiredProperties with script text that first sets the context map from the context
   * parameters, then appends each required property provider's output: the page module's first,
   * then each aggregated module's in context order.
   */
  public class RequiredPropertiesFragmentProvider implements
          IResourceFragmentProvider {

    private static final String REQUIRED_PROPERTIES = "requiredProperties";

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getLastModified()
     */
    public long getLastModified() {
      // Returns the current time on every call, unlike the other providers in this servlet, which
      // return 0.
      return System.currentTimeMillis();
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#getResourceFragmentValue(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public char[] getResourceFragmentValue(HttpServletRequest request,
            HttpServletResponse response) {
      CharArrayWriter caw = new CharArrayWriter();
      try {
        // The context parameters are serialized as JSON inside an eval call, so this fragment is
        // JavaScript.
        caw.write("net.galbenia.ajax._contextMap = eval(");
        JSONSerializer.serialize(caw, ajaxModuleContext
                .getContextParameters(), false);
        caw.write(");\n");
        if (ajaxModule.getRequiredPropertyIds() != null) {
          for (String id : ajaxModule.getRequiredPropertyIds()) {
            // The availability of these services is checked in StatusHandler.checkStatus; this
            // loop fetches and calls them without checking again.
            IServiceRegistration serviceRegistration = jazzAjaxFrameworkContext
                    .getService(IRequiredPropertyProvider.class.getName(), id);
            IRequiredPropertyProvider requiredPropertyProvider = (IRequiredPropertyProvider) serviceRegistration
                    .getService();
            // Each provider's output is written as it is returned, one after another, with no
            // separator added.
            caw.write(requiredPropertyProvider.getRequiredProperty(id,
                    new AjaxModuleHttpRequest(request)));
          }
        }
        // Also, check to see if any of the aggregated modules have any
        // required properties
        for (IAjaxModule containedAjaxModule : ajaxModuleContext.getAjaxModules()) {
          // Aggregated modules contribute their required properties after the page module's, using
          // the same lookup and write steps.
          if (containedAjaxModule.getRequiredPropertyIds() != null) {
            for (String id : containedAjaxModule.getRequiredPropertyIds()) {
              IServiceRegistration serviceRegistration = jazzAjaxFrameworkContext
                      .getService(IRequiredPropertyProvider.class.getName(),
                              id);
              IRequiredPropertyProvider requiredPropertyProvider = (IRequiredPropertyProvider) serviceRegistration
                      .getService();
              caw.write(requiredPropertyProvider.getRequiredProperty(id,
                      new AjaxModuleHttpRequest(request)));
            }
          }
        }
      } catch (IOException e) {
        // Unable to write required properties, return what was written so far
        logger.error("Failed to call Required Property Handler", e); //$NON-NLS-1$
      }
      // After a write failure, the error is logged and whatever was written before it is still
      // returned.
      return caw.toCharArray();
    }

    /* (non-Javadoc)
     * @see net.galbenia.ajax.internal.resource.IResourceFragmentProvider#handleResourceFragment(java.lang.String)
     */
    public boolean handleResourceFragment(String id) {
      // Claims only the fragment named requiredProperties.
      if (REQUIRED_PROPERTIES.equals(id)) {
        return true;
      }
      return false;
    }

  }

}
