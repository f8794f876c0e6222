/*
 * Keeps a graph of JavaScript module dependencies for the framework's web bundles and serves it to
 * servlets and clients. start restores the graph from a JSON data file and registers servlets for
 * the four dojo bundles. webBundlesAdded collects the new bundles' .js module names and, when the
 * graph reports a new bundle version, runs an analyzer script in Rhino. That script's callbacks
 * are the static methods at the end, which build the graph through values associated with the
 * scope. The application, page, module and CSS binding-set listeners fill jsToCSSMap, which
 * attaches CSS URIs to graph modules. getDependencyMap turns the graph into compact JSON, and
 * every listener relies on the fields start sets, so start must run first.
 */
package net.galbenia.ajax.internal.javascript;

import com.ibm.sistdase.json.JSONParser;
import com.ibm.sistdase.json.JSONSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.internal.IAjaxApplicationListener;
import net.galbenia.ajax.internal.IAjaxApplicationPageListener;
import net.galbenia.ajax.internal.IAjaxModuleListener;
import net.galbenia.ajax.internal.ICSSBindingSetListener;
import net.galbenia.ajax.internal.IWebBundleListener;
import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.style.CSSDependencyGraph;
import net.galbenia.ajax.internal.style.CSSModule;
import net.galbenia.ajax.model.IAjaxApplication;
import net.galbenia.ajax.model.IAjaxApplicationPage;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.ICSSBinding;
import net.galbenia.ajax.model.ICSSBindingSet;
import net.galbenia.ajax.model.IWebBundle;
import net.galbenia.ajax.model.WebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JavaScriptDependencyAnalyzer implements IWebBundleListener, IAjaxModuleListener, IAjaxApplicationListener, IAjaxApplicationPageListener, ICSSBindingSetListener {
	
	/**
	 * Static so that the static script callbacks, which have no instance, can log through it too.
	 */
	private static Log logger = LogFactory.getLog(JavaScriptDependencyAnalyzer.class);

	private static final String JS_EXTENSION = ".js"; //$NON-NLS-1$
	private static final String ALL_JS = "*" + JS_EXTENSION; //$NON-NLS-1$
	/**
	 * Single-letter keys of the compact JSON built by getDependencyMap: wb and j hold the bundle
	 * and module lists, i, v and n fill bundle entries, and i, u, m, l, d, b and c fill module
	 * entries.
	 */
	private static final String LOWERCASE_B = "b"; //$NON-NLS-1$
	private static final String LOWERCASE_D = "d"; //$NON-NLS-1$
	private static final String LOWERCASE_L = "l"; //$NON-NLS-1$
	private static final String LOWERCASE_M = "m"; //$NON-NLS-1$
	private static final String LOWERCASE_U = "u"; //$NON-NLS-1$
	private static final String LOWERCASE_J = "j"; //$NON-NLS-1$
	private static final String LOWERCASE_WB = "wb"; //$NON-NLS-1$
	private static final String LOWERCASE_V = "v"; //$NON-NLS-1$
	private static final String LOWERCASE_I = "i"; //$NON-NLS-1$
	private static final String LOWERCASE_N = "n"; //$NON-NLS-1$
	private static final String LOWERCASE_C = "c"; //$NON-NLS-1$
	/**
	 * Java method names that initScope looks up by reflection and exposes to the analyzer script;
	 * START and STOP are the names the script sees for startModule and stopModule.
	 */
	private static final String JS_ERROR = "jsError"; //$NON-NLS-1$
	private static final String REQUIRE_LOCALIZATION = "requireLocalization"; //$NON-NLS-1$
	private static final String LOAD_MODULE = "loadModule"; //$NON-NLS-1$
	private static final String STOP = "stop"; //$NON-NLS-1$
	private static final String STOP_MODULE = "stopModule"; //$NON-NLS-1$
	private static final String START = "start"; //$NON-NLS-1$
	private static final String START_MODULE = "startModule"; //$NON-NLS-1$
	private static final String LOAD = "load"; //$NON-NLS-1$
	private static final String READ_TEXT = "readText"; //$NON-NLS-1$
	private static final String PRINT = "print"; //$NON-NLS-1$
	private static final String LOAD_FROM_STRING = "loadFromString"; //$NON-NLS-1$
	/**
	 * Resource read from each bundle by getIgnoreList; its lines are matched exactly against the
	 * paths findEntries returns.
	 */
	private static final String META_INF_JSIGNORE_LST = "META-INF/jsignore.lst"; //$NON-NLS-1$
	private static final String UNDEFINED = "undefined"; //$NON-NLS-1$
	private static final String NULL = "null"; //$NON-NLS-1$
	/**
	 * Keys under which initScope and runDependencyAnalyzer store Java objects on the scope; the
	 * static callbacks read them back with getAssociatedValue on thisObj.
	 */
	private static final String PROVIDERS = "providers"; //$NON-NLS-1$
	private static final String FRAMEWORK_CONTEXT = "frameworkContext"; //$NON-NLS-1$
	private static final String ARROW = "->"; //$NON-NLS-1$
	/**
	 * Source name given to evaluateString, so script errors during analysis are reported under
	 * this name.
	 */
	private static final String JSANALYZER0_9_JS = "jsanalyzer0_9.js"; //$NON-NLS-1$
	private static final String JAVA_SCRIPT_DEPENDENCY_GRAPH = "javaScriptDependencyGraph"; //$NON-NLS-1$
	private static final String MODULE_STACK = "moduleStack"; //$NON-NLS-1$
	private static final String JS_TO_CSS_MAP = "jsToCSSMap"; //$NON-NLS-1$
	/**
	 * Data file that start reads the graph from and writeSerializeFile rewrites after each
	 * analysis or removal.
	 */
	private static final String SERIALIZE_FILENAME = "jsDependencyGraph.json"; //$NON-NLS-1$
	
	/**
	 * Created in start, read by the servlets and callbacks, and set to null again by stop.
	 */
	private JavaScriptDependencyGraph javaScriptDependencyGraph = null;
	private JAFConfiguration jafConfiguration = null;
	private IJazzAjaxFrameworkContext frameworkContext = null;
	private CrossServerPathHandler serverInfoPathHandler = null;
	private CSSDependencyGraph cssDependencyGraph = null;
	/**
	 * Grows in webBundlesAdded by copying and appending in argument order, and shrinks in
	 * webBundlesRemoved; its order decides the bundle indexes after the four dojo ones in
	 * getDependencyMap.
	 */
	private IInternalWebBundle modules[] = new IInternalWebBundle[0];
	private IInternalWebBundle dojoWebBundle = null;
	private IInternalWebBundle dijitWebBundle = null;
	private IInternalWebBundle dojoxWebBundle = null;
	private IInternalWebBundle dohWebBundle = null;
	/**
	 * Fixed order dojo, dijit, dojox, doh; findWebBundle searches it before modules, and
	 * getDependencyMap gives these bundles indexes 0 to 3.
	 */
	private IInternalWebBundle dojoWebBundles[] = null;
	/**
	 * Maps a JavaScript module name to its CSS URIs; it is also placed on the script scope so
	 * loadModule can give newly found modules their CSS.
	 */
	private Map<String, List<String>> jsToCSSMap = new HashMap<String, List<String>>();
	/**
	 * Binding sets whose web bundle was not yet known; webBundlesAdded drains the entries for each
	 * bundle it adds, and cssBindingSetsRemoved drops entries by id.
	 */
	private List<ICSSBindingSet> unprocessedCSSBindingSets = new ArrayList<ICSSBindingSet>();
	
	/**
	 * Stores the collaborators, builds an empty graph, fills it from the data file when one exists
	 * and then registers the dojo servlets, so those servlets start with the restored graph.
	 */
	public synchronized void start(IJazzAjaxFrameworkContext frameworkContext, JAFConfiguration jafConfiguration, IInternalWebBundle dojoWebBundle, IInternalWebBundle dijitWebBundle, IInternalWebBundle dojoxWebBundle, IInternalWebBundle dohWebBundle, CrossServerPathHandler serverInfoPathHandler, CSSDependencyGraph cssDependencyGraph) {
		this.frameworkContext = frameworkContext;
		this.jafConfiguration = jafConfiguration;
		this.dojoWebBundle = dojoWebBundle;
		this.dijitWebBundle = dijitWebBundle;
		this.dojoxWebBundle = dojoxWebBundle;
		this.dohWebBundle = dohWebBundle;
		this.serverInfoPathHandler = serverInfoPathHandler;
		this.cssDependencyGraph = cssDependencyGraph;
		
		// Built here because stop, findWebBundle, processCSSBindingSet and getDependencyMap all
		// iterate the dojo bundles through this array.
		dojoWebBundles = new IInternalWebBundle[] {dojoWebBundle, dijitWebBundle, dojoxWebBundle, dohWebBundle};

		javaScriptDependencyGraph = new JavaScriptDependencyGraph(this, frameworkContext);

		// On a first run the file is absent and the graph stays empty until webBundlesAdded runs
		// the analyzer.
		File f = frameworkContext.getDataFile(SERIALIZE_FILENAME);
		if (f.exists()) {
			Reader r = null;
			try {
				logger.info("Serialized Dependency Graph found"); //$NON-NLS-1$
				r = new BufferedReader(new FileReader(f));
				// A top-level JSON value that is not an object fails this cast and ends in the
				// catch below, like a parse error; either way only the error is logged and start
				// carries on with the graph as built so far.
				Map<String, Object> javaScriptDependencyGraphMap =  (Map<String, Object>) JSONParser.parse(r);
				javaScriptDependencyGraph.fromMap(javaScriptDependencyGraphMap);
				logger.info("Serialized Dependency Graph successfully read"); //$NON-NLS-1$
			} catch (Exception e) {
				logger.error("Failed to read the serialized dependency graph", e); //$NON-NLS-1$
			} finally {
				if (r != null) {
					try {
						r.close();
					} catch (IOException e) {}
				}
			}					
		}
		
		for (IInternalWebBundle webBundle : dojoWebBundles) {

			WebBundleServlet webBundleServlet = new WebBundleServlet(javaScriptDependencyGraph, webBundle);
			// The servlet alias is the configured web UI prefix followed by the bundle alias; stop
			// and webBundlesRemoved rebuild it the same way to unregister.
			String alias = new StringBuilder(String.valueOf(jafConfiguration.getWebUIPrefixPath())).append(webBundle.getAlias()).toString();
			logger.info(new StringBuilder("Registering Dojo WebBundleServlet for [").append(alias).append("] base [").append(webBundle.getBase()).append("] namespace [").append(webBundle.getNamespace()).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			frameworkContext.registerServlet(alias, webBundleServlet, null);
		}
	}

	
	/**
	 * Unregisters the servlets of the added bundles and then of the dojo bundles, using the same
	 * alias formula as registration, and then releases the graph and the module array.
	 */
	public synchronized void stop() {
		for (IInternalWebBundle webBundle : modules) {
			String alias = new StringBuilder(String.valueOf(jafConfiguration.getWebUIPrefixPath())).append(webBundle.getAlias()).toString();
			logger.info(new StringBuilder("Unregistering WebBundle Servlet for [").append(alias).append(']').toString()); //$NON-NLS-1$
			frameworkContext.unregisterServlet(alias);
		}
		for (IInternalWebBundle webBundle : dojoWebBundles) {
			String alias = new StringBuilder(String.valueOf(jafConfiguration.getWebUIPrefixPath())).append(webBundle.getAlias()).toString();
			logger.info(new StringBuilder("Unregistering Dojo WebBundle Servlet for [").append(alias).append(']').toString()); //$NON-NLS-1$
			frameworkContext.unregisterServlet(alias);
		}
		javaScriptDependencyGraph = null;
		modules = null;
	}

	/**
	 * Not synchronized; returns null before start and after stop.
	 */
	public JavaScriptDependencyGraph getJavaScriptDependencyGraph() {
		return this.javaScriptDependencyGraph;
	}
	
	/**
	 * Wraps the new bundles, reruns the analyzer when needed, registers one servlet per bundle,
	 * applies queued CSS binding sets and finally warns about unresolved placeholders.
	 */
	public synchronized void webBundlesAdded(IWebBundle... webBundles) {
		logger.info(new StringBuilder(String.valueOf(webBundles.length)).append(" Web UI modules are being added").toString()); //$NON-NLS-1$
		// Keeps the existing bundles at their indexes and appends the new ones in argument order.
		IInternalWebBundle[] newModules = new IInternalWebBundle[modules.length + webBundles.length];
		for (int i = 0; i < modules.length; i++) {
			newModules[i] = modules[i];
		}
		// A TreeSet drops names that occur twice and sorts them, which is the order they are
		// listed in the generated dependencies layer.
		Set<String> jsList = new TreeSet<String>();
		boolean generateDependencyGraph = false;
		for (int i = 0; i < webBundles.length; i++) {
			// Only the new bundles' files are scanned, but one new version among them is enough to
			// trigger the analyzer for all of them.
			newModules[modules.length+i] = frameworkContext.createInternalWebBundle(webBundles[i]);
			if (javaScriptDependencyGraph.isNewBundleVersion(newModules[modules.length+i])) {
				generateDependencyGraph = true;
			}
			jsList.addAll(getJavaScriptFiles(newModules[modules.length+i]));
		}								
										
		// Assigned before analysis and servlet registration so findWebBundle and the provider
		// array include the new bundles.
		modules = newModules;

		// With unchanged bundle versions the graph restored from the data file is reused; for
		// example, a restart where every bundle version is already known runs no analysis.
		if (jsList.size() > 0 && generateDependencyGraph) {
			// special case handling to see if the core version is in the group of bundles being processed
			boolean coreWebBundleLoaded = false;

			// The provider array has four dojo slots, one slot for the core net.galbenia.ajax bundle,
			// then modules. If the core bundle is already among modules, the core slot is dropped
			// and the offset becomes 4. For example, with 3 modules and no core bundle, the array
			// holds 8 entries and modules start at index 5.
			int moduleOffset = 5;
			// The loop does not stop at the first match; any module with the core namespace is
			// enough to drop the core slot.
			for (IInternalWebBundle module : modules) {
				if (module.getNamespace().equals("net.galbenia.ajax")) { //$NON-NLS-1$
					coreWebBundleLoaded = true;
					moduleOffset = 4;
				}
			}
			
	        // Provider order is the search order of loadModule and requireLocalization: the first
	        // provider holding a resource wins, so dojo bundles take precedence over the rest.
	        IInternalWebBundle[] jsproviders = new IInternalWebBundle[modules.length+moduleOffset];
	        jsproviders[0] = dojoWebBundle;
	        jsproviders[1] = dijitWebBundle;
	        jsproviders[2] = dojoxWebBundle;
	        jsproviders[3] = dohWebBundle;
	        if (!coreWebBundleLoaded) {
	        	// Without a registered core bundle, an internal bundle for that namespace is made
	        	// up so its scripts can still be resolved during analysis.
	        	jsproviders[4] = frameworkContext.createInternalWebBundle(new WebBundle("net.galbenia.ajax", "net.galbenia.ajax", "/resources")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        }
			for (int i = 0; i < modules.length; i++) {
				jsproviders[i+moduleOffset] = modules[i];
			}
			
			// Runs in the calling thread while this object's lock is held, so the other listeners
			// wait until the analysis ends.
			runDependencyAnalyzer(jsList, jsproviders);
		}
				
		// Servlets are registered after analysis so each one is built with the updated graph.
		for (IWebBundle webBundle : webBundles) {
			WebBundleServlet webBundleServlet = null;
			if (webBundle.getNamespace().equals("net.galbenia.ajax")) { //$NON-NLS-1$
				// Only the core namespace gets the extra path handler; findWebBundle returns the
				// internal wrapper created above.
				webBundleServlet = new WebBundleServlet(javaScriptDependencyGraph, findWebBundle(webBundle.getNamespace()), new WebBundlePathHandler[] {serverInfoPathHandler});
			} else {
				webBundleServlet = new WebBundleServlet(javaScriptDependencyGraph, findWebBundle(webBundle.getNamespace()));
			}
			String alias = new StringBuilder(String.valueOf(jafConfiguration.getWebUIPrefixPath())).append(webBundle.getAlias()).toString();
			logger.info(new StringBuilder("Registering WebBundleServlet for [").append(alias).append("] base [").append(webBundle.getBase()).append("] namespace [").append(webBundle.getNamespace()).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// A failed registration is only logged; the bundle stays in modules and its CSS
			// binding sets are still processed.
			boolean servletCreated = frameworkContext.registerServlet(alias, webBundleServlet, null);

			if (!servletCreated) {
				logger.error(new StringBuilder("Failed to register web bundle servlet for [").append(alias).append("] base [").append(webBundle.getBase()).append("] namespace [").append(webBundle.getNamespace()).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
				
			// The CSS Bindings for the current web bundle are now ready to be processed
			ListIterator<ICSSBindingSet> itr = unprocessedCSSBindingSets.listIterator();
			// Removes each queued set before processing it, so it is never applied twice; sets are
			// matched to a bundle by comparing their web bundle id with its namespace.
			while (itr.hasNext()) {
				ICSSBindingSet unprocessedCSSBindingSet = itr.next();
				if (unprocessedCSSBindingSet.getWebBundleId().equals(webBundle.getNamespace())) {
					itr.remove();
					processCSSBindingSet(unprocessedCSSBindingSet, findWebBundle(webBundle.getNamespace()));
				}
			}
		}
		
		// A placeholder is a module that was named during analysis but found in no provider.
		Iterator<JavaScriptModule> itr = javaScriptDependencyGraph.iterator();
		while (itr.hasNext()) {
			JavaScriptModule module = itr.next();
			if (module.isPlaceholder())
				logger.warn(new StringBuilder("JavaScript module [").append(module.getModuleName()).append("] is a placeholder and has not yet been resolved").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	
	/**
	 * Drops the given bundles by namespace, unregisters their servlets, removes their modules from
	 * the graph and saves the graph without running the analyzer again.
	 */
	public synchronized void webBundlesRemoved(IWebBundle... webBundles) {
		logger.info(new StringBuilder(String.valueOf(webBundles.length)).append(" Web UI modules are being removed").toString()); //$NON-NLS-1$
		
		List<IInternalWebBundle> modulesToKeep = new ArrayList<IInternalWebBundle>();

		// Keep only the modules whose namespace matches none of the removed web bundles
		for (int i = 0; i < modules.length; i++) {
			// A module is kept only when its namespace matches none of the removed bundles.
			boolean removed = false;
			for (int j = 0; j < webBundles.length; j++) {
				if (modules[i].getNamespace().equals(webBundles[j].getNamespace())) {
					removed = true;
					break;
				}
			}
			if (!removed) {
				modulesToKeep.add(modules[i]);
			}
		}

		for (int j = 0; j < webBundles.length; j++) {
			// Unregisters the alias built from the given bundle, so it must carry the same alias
			// as when it was added.
			frameworkContext.unregisterServlet(new StringBuilder(String.valueOf(jafConfiguration.getWebUIPrefixPath())).append(webBundles[j].getAlias()).toString());
			javaScriptDependencyGraph.removeModules(webBundles[j]);
		}

		// The sized array is passed to toArray so the result has exactly the kept modules in their
		// original order.
		modules = new IInternalWebBundle[modulesToKeep.size()];
		modules = modulesToKeep.toArray(modules);
		
		// The saved file then matches the reduced graph that the next start will restore.
		writeSerializeFile();
	}
	
	public synchronized void ajaxApplicationPagesAdded(IAjaxApplicationPage... ajaxApplicationPages) {
		for (IAjaxApplicationPage ajaxApplicationPage : ajaxApplicationPages) {
			// Pages without a CSS URI are skipped; a page with one maps its widget name to a
			// single-URI list, replacing any earlier entry for that name.
			if (ajaxApplicationPage.getCssUri() != null) {
				List<String> cssURIs = new ArrayList<String>();
				cssURIs.add(ajaxApplicationPage.getCssUri());
				jsToCSSMap.put(ajaxApplicationPage.getWidget(), cssURIs);
				// When the module already exists its CSS is set now; otherwise loadModule reads
				// the map entry once analysis creates the module.
				JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(ajaxApplicationPage.getWidget());
				if (jsModule != null) {
					jsModule.setCssURIs(new String[] {ajaxApplicationPage.getCssUri()});
				}
			}
		}
	}


	public synchronized void ajaxApplicationPagesRemoved(IAjaxApplicationPage... ajaxApplicationPages) {
		for (IAjaxApplicationPage ajaxApplicationPage : ajaxApplicationPages) {
			if (ajaxApplicationPage.getCssUri() != null) {
				// Only the map entry is removed; CSS URIs already set on a graph module are left
				// as they are.
				jsToCSSMap.remove(ajaxApplicationPage.getWidget());
			}
		}
	}
	
	public synchronized void ajaxModulesAdded(IAjaxModule... ajaxModules) {
		// They support multiple CSS Module uris
		for (IAjaxModule ajaxModule : ajaxModules) {
			// A null or empty URI array is skipped, and ajaxModulesRemoved applies the same test,
			// so only entries put here are removed there.
			if (ajaxModule.getCSSModuleURIs() != null && ajaxModule.getCSSModuleURIs().length > 0) {
				List<String> cssURIs = new ArrayList<String>();
				for(String cssURI : ajaxModule.getCSSModuleURIs()) {
					cssURIs.add(cssURI);
				}
				// Keyed by the widget class; the list is a copy, while the graph module receives
				// the module's own array.
				jsToCSSMap.put(ajaxModule.getWidgetClass(), cssURIs);
				JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(ajaxModule.getWidgetClass());
				if (jsModule != null) {
					jsModule.setCssURIs(ajaxModule.getCSSModuleURIs());
				}
			}
		}
	}


	public synchronized void ajaxModulesRemoved(IAjaxModule... ajaxModules) {
		for (IAjaxModule ajaxModule : ajaxModules) {
			if (ajaxModule.getCSSModuleURIs() != null && ajaxModule.getCSSModuleURIs().length > 0) {
				jsToCSSMap.remove(ajaxModule.getWidgetClass());
			}
		}
	}
	
	public synchronized void ajaxApplicationsAdded(IAjaxApplication... ajaxApplications) {
		for (IAjaxApplication ajaxApplication : ajaxApplications) {
			// Keyed by the application's jsclass; as with pages, put replaces any earlier entry,
			// unlike processCSSBindingSet, which keeps the first.
			if (ajaxApplication.getCssUri() != null) {
				List<String> cssURIs = new ArrayList<String>();
				cssURIs.add(ajaxApplication.getCssUri());
				jsToCSSMap.put(ajaxApplication.getJsclass(), cssURIs);
				JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(ajaxApplication.getJsclass());
				if (jsModule != null) {
					jsModule.setCssURIs(new String[] {ajaxApplication.getCssUri()});
				}
			}
		}
	}


	public synchronized void ajaxApplicationsRemoved(IAjaxApplication... ajaxApplications) {
		for (IAjaxApplication ajaxApplication : ajaxApplications) {
			if (ajaxApplication.getCssUri() != null) {
				jsToCSSMap.remove(ajaxApplication.getJsclass());
			}
		}
	}
	
	public synchronized void cssBindingSetsAdded(ICSSBindingSet... cssBindingSets) {
		for (ICSSBindingSet cssBindingSet : cssBindingSets) {
			// findWebBundle returns null for a bundle that has not been added yet, which is when
			// the set is queued.
			IInternalWebBundle webBundle = findWebBundle(cssBindingSet.getWebBundleId());
			if (webBundle != null) {
				processCSSBindingSet(cssBindingSet, webBundle);
			} else {
				// The web bundle has not yet registered with the framework, so queue up the
				// CSS Binding Sets so they can be processed when the web bundles are added
				unprocessedCSSBindingSets.add(cssBindingSet);
			}
		}
	}

	/**
	 * Builds each binding's CSS URI list, common paths first, keeping only those that exist in the
	 * bundle, and records it unless the module already has an entry.
	 */
	private void processCSSBindingSet(ICSSBindingSet cssBindingSet, IInternalWebBundle webBundle) {
		// For example, namespace a.b and base /res give the prefix /a.b/res; with set path /css/
		// and module x.css, the resource checked is /res/css/x.css and the URI stored is
		// /a.b/res/css/x.css.
		String pathPrefix = new StringBuilder(String.valueOf('/')).append(webBundle.getNamespace()).append(webBundle.getBase()).toString();
		for (ICSSBinding cssBinding : cssBindingSet.getCSSBindings()) {
			List<String> cssURIs = new ArrayList<String>();
			// Add the modules that are common to the binding set first
			if (cssBindingSet.getCSSCommonModulePaths() != null) {
				for (String cssCommonModulePath : cssBindingSet.getCSSCommonModulePaths()) {
					// A missing resource is logged and left out of the list; the binding is still
					// recorded with the URIs that were found.
					if (webBundle.getResource(new StringBuilder(String.valueOf(webBundle.getBase())).append(cssBindingSet.getPath()).append(cssCommonModulePath).toString()) == null) {
						logger.error(new StringBuilder("Error procssing CSS Binding. Unable to locate CSS resource [").append(webBundle.getBase()).append(cssBindingSet.getPath()).append(cssCommonModulePath).append("] in [").append(webBundle.getNamespace()).append(']').toString()); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					} else {
						cssURIs.add(new StringBuilder(pathPrefix).append(cssBindingSet.getPath()).append(cssCommonModulePath).toString());						
					}
				}
			}
			// Now add the unique ones for this binding
			for (String cssModulePath : cssBinding.getCSSModulePaths()) {
				if (webBundle.getResource(new StringBuilder(String.valueOf(webBundle.getBase())).append(cssBindingSet.getPath()).append(cssModulePath).toString()) == null) {
					logger.error(new StringBuilder("Error procssing CSS Binding. Unable to locate CSS resource [").append(webBundle.getBase()).append(cssBindingSet.getPath()).append(cssModulePath).append("] in [").append(webBundle.getNamespace()).append(']').toString()); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				} else {
					cssURIs.add(new StringBuilder(pathPrefix).append(cssBindingSet.getPath()).append(cssModulePath).toString());
				}
			}

			// The first binding for a module name wins; a later binding from any set is logged and
			// skipped, and its URI list is discarded.
			if (jsToCSSMap.containsKey(cssBinding.getJsModule())) {
				logger.error(new StringBuilder("A CSS Binding has already been provided for javascript module [").append(cssBinding.getJsModule()).append(']').toString()); //$NON-NLS-1$
				continue;
			}
			
			// The entry is stored before the graph lookup, so a module that appears in a later
			// analysis still gets these URIs through loadModule.
			jsToCSSMap.put(cssBinding.getJsModule(), cssURIs);
			JavaScriptModule jsModule = javaScriptDependencyGraph.findByModuleName(cssBinding.getJsModule());
			if (jsModule == null) {
				// Is this a CSS Binding that is applied to a widget that Jazz provides ?
				boolean reportError = true;
				// Bindings declared by a dojo bundle may name modules the analysis has not
				// recorded, so the missing module is not reported for them.
				for (IInternalWebBundle dojoWebBundle : dojoWebBundles) {
					if (dojoWebBundle.getNamespace().equals(webBundle.getNamespace())) {
						// Don't report an error if this is a javascript module from one of the basic
						// framework web bundles (eg. dojo)
						reportError = false;
						break;
					}
				}
				if (reportError)
					logger.error(new StringBuilder("Error procssing CSS Binding. Unable to locate javascript module for [").append(cssBinding.getJsModule()).append(']').toString()); //$NON-NLS-1$
				continue;
			}
			// The graph module takes an array, so the list is copied into one sized to match.
			String[] css = new String[cssURIs.size()];
			css = cssURIs.toArray(css);
			jsModule.setCssURIs(css);
		}
	}


	/**
	 * Drops queued copies by binding set id and removes the map entry for each of the set's module
	 * names, whichever source had put it there.
	 */
	public synchronized void cssBindingSetsRemoved(ICSSBindingSet... cssBindingSets) {
		for (ICSSBindingSet cssBindingSet : cssBindingSets) {
			// If the CSS Binding has yet to be processed, the web bundle may have been deleted from the framework
			// before it was added.  In this case we will need to remove the CSS Binding Set from the queue.
			ListIterator<ICSSBindingSet> itr = unprocessedCSSBindingSets.listIterator();
			while (itr.hasNext()) {
				ICSSBindingSet unprocessedCSSBindingSet = itr.next();
				if (unprocessedCSSBindingSet.getId().equals(cssBindingSet.getId())) {
					itr.remove();
				}
			}
			for (ICSSBinding cssBinding : cssBindingSet.getCSSBindings()) {
				jsToCSSMap.remove(cssBinding.getJsModule());
			}
		}
	}
	
	/**
	 * Turns each non-ignored .js path under the bundle base into a dotted module name prefixed
	 * with the bundle alias.
	 */
	private Set<String> getJavaScriptFiles(IInternalWebBundle webBundle) {
		Set<String> jsList = new TreeSet<String>();
		// Ignore entries are compared with the full path from findEntries, before the base is cut
		// off.
		String[] ignoreList = getIgnoreList(webBundle);
		String[] jsFiles = webBundle.findEntries(webBundle.getBase(), ALL_JS, true);
		// No entries gives an empty set rather than null, so callers can addAll directly.
		if (jsFiles == null) {
			return jsList;
		}

		for (String jsFile : jsFiles) {
			if (!isJSIgnored(jsFile, ignoreList)) {
				// For example, base /js and entry /js/foo/Bar.js give /foo/Bar.js, then
				// .foo.Bar.js, then .foo.Bar, and finally the alias followed by .foo.Bar.
				jsFile = jsFile.substring(webBundle.getBase().length());
				jsFile = jsFile.replace('/', '.');
				// remove the trailing .js extension
				if( jsFile.endsWith(JS_EXTENSION) ) {
					jsFile = jsFile.substring(0, jsFile.length() - JS_EXTENSION.length());					
				}
				jsFile = new StringBuilder(String.valueOf(webBundle.getAlias())).append(jsFile).toString();
				jsList.add(jsFile);
			}
		}
		
		return jsList;
	}

	/**
	 * Searches the dojo bundles first and then the added modules by namespace, returning the first
	 * match or null.
	 */
	IInternalWebBundle findWebBundle(String namespace) {
		for (IInternalWebBundle webBundle : dojoWebBundles) {
			if (webBundle.getNamespace().equals(namespace))
				return webBundle;
		}
		for (IInternalWebBundle webBundle : modules) {
			if (webBundle.getNamespace().equals(namespace))
				return webBundle;
		}
		return null;
	}
	
	/**
	 * Runs the analyzer script over jsList with providers as the search path, then scans the new
	 * leaves for cycles and saves the graph, all inside one Rhino context.
	 */
	private void runDependencyAnalyzer(Set<String> jsList, IInternalWebBundle[] providers) {

		logger.info(new StringBuilder("Starting javascript dependency analyzer on [").append(jsList.size()).append("] javascript files").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Context ctx = null;

			// Used to enable javascript debugging (eg steping through javascript) using Rhino Debugger
			if (Boolean.valueOf(System.getProperty("net.galbenia.ajax.DebugAnalyzer", "false"))) { //$NON-NLS-1$ //$NON-NLS-2$
				ctx = RhinoDebuggerUtil.debuggerContextFactory.enter();
				ctx.setGeneratingDebug(true);
				ctx.setGeneratingSource(true);
				ctx.setOptimizationLevel(-1);
			} else {
				ctx = Context.enter();				
			}
			ScriptableObject scope = ctx.initStandardObjects();
			initScope(scope, providers);
			// A new stack per run; startModule and stopModule push and pop it, and loadModule
			// links each found module to the module on top.
			Stack<JavaScriptModule> moduleStack = new Stack<JavaScriptModule>();
			scope.associateValue(MODULE_STACK, moduleStack);
			scope.associateValue(JAVA_SCRIPT_DEPENDENCY_GRAPH, javaScriptDependencyGraph);
			// The script defines a dependencies object with one layer named dojo.js listing every
			// module name, plus prefixes pairing each provider alias with its namespace in which
			// dots become tildes; for example, namespace a.b with alias ab gives ["ab","a~b"].
			StringBuffer sb = new StringBuffer();
			sb.append("dependencies = {\n"); //$NON-NLS-1$
			sb.append("layers: [\n"); //$NON-NLS-1$
			sb.append(" {\n"); //$NON-NLS-1$
			sb.append(" name: \"dojo.js\",\n"); //$NON-NLS-1$
			sb.append(" dependencies: [\n"); //$NON-NLS-1$
			Iterator<String> itr1 = jsList.iterator();
			while (itr1.hasNext()) {
				String js = itr1.next();
				sb.append('\"');
				sb.append(js); 
				sb.append("\","); //$NON-NLS-1$
			}
			// Removes the comma after the last name; the caller only calls this with a non-empty
			// set.
			sb.deleteCharAt(sb.length()-1);
			sb.append("]\n"); //$NON-NLS-1$
			sb.append("}\n"); //$NON-NLS-1$
			sb.append("],\n"); //$NON-NLS-1$
			sb.append("prefixes: [\n"); //$NON-NLS-1$
			for (int i = 0; i < providers.length; i++) {
				String prefix = providers[i].getNamespace().replace('.', '~');
				sb.append(new StringBuilder("[\"").append(providers[i].getAlias()).append("\",\"").append(prefix).append("\"]").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (i < providers.length - 1) {
					sb.append(',');
				}
			}
			sb.append("\n]"); //$NON-NLS-1$
			sb.append("\n}\n"); //$NON-NLS-1$
			sb.append("load('core/internal/analyzer/jsanalyzer0_9.js');\n"); //$NON-NLS-1$
			sb.append("jsanalyzer0_9.findDependencies(this['dependencies']);\n"); //$NON-NLS-1$
			logger.trace(new StringBuilder("dependencies [\n").append(sb.toString()).append("\n]").toString()); //$NON-NLS-1$
			// The callbacks fill the graph while this call runs, so the graph is complete once it
			// returns.
			ctx.evaluateString(scope, sb.toString(), JSANALYZER0_9_JS, 1, null);
			
			// Each leaf gets a fresh path stack, while the scanned flag on modules persists across
			// leaves, so shared subgraphs are walked once.
			List<JavaScriptModule> leavesAdded = javaScriptDependencyGraph.resolveRootsAndLeaves();
			Iterator<JavaScriptModule> itr = leavesAdded.iterator();
			while (itr.hasNext()) {
				Stack<Integer> seen = new Stack<Integer>();
				JavaScriptModule leaf = itr.next();
				logger.debug(new StringBuilder("Scanning leaf [").append(leaf.getModuleName()).append("] for circular dependencies").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				scanForCircularDependencies(leaf, seen);
			}
			
			// Inside the try, so the file is only rewritten when the script evaluation has not
			// thrown.
			writeSerializeFile();
			
		} finally {
			// Matches the enter call of either branch above, whichever context factory was used.
			Context.exit();
		}
		logger.info(new StringBuilder("Complete javascript dependency analyzer on [").append(jsList.size()).append("] javascript files").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
	/**
	 * Replaces the data file with the graph's map form; an IOException is logged and can leave the
	 * file missing or partial, in which case the next start logs a read error.
	 */
	public synchronized void writeSerializeFile() {
 		File f = frameworkContext.getDataFile(SERIALIZE_FILENAME);
 		if (f.exists()) {
 			f.delete();
 		}
		Writer w = null;
		Reader r = null;
		try {
			w = new BufferedWriter(new FileWriter(f));
			logger.debug(new StringBuilder("Serializing Dependency Graph to [").append(f.getPath()).append(']').toString()); //$NON-NLS-1$
			JSONSerializer.serialize(w, javaScriptDependencyGraph.toMap(), true);
		} catch (IOException e) {
			logger.error(new StringBuilder("An IOException has occurred while Serializing Dependency Graph to [").append(f.getPath()).append(']').toString(), e); //$NON-NLS-1$
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {}
			}
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Depth-first walk that keeps the indexes on the current path in seen; a dependency already on
	 * the path is reported as a cycle instead of being entered, and each finished module is
	 * flagged so later walks skip it.
	 */
	private void scanForCircularDependencies(JavaScriptModule module, Stack<Integer> seen) {
		seen.push(new Integer(module.getIndex()));
		Iterator<JavaScriptModule> itr = module.getDependencies();
		while (itr.hasNext()) {
			JavaScriptModule dependency = itr.next();
			// Flagged modules were fully explored from an earlier start point, so a cycle through
			// them is not reported a second time.
			if (dependency.isDependencyScanned())
				continue;

			if (seen.contains(new Integer(dependency.getIndex()))) {
				// We have found a circular dependency
				String msg = ""; //$NON-NLS-1$
				// For example, if A depends on B and B on A, scanning from A pushes A and then B,
				// finds A in seen, and logs A->B->A.
				Iterator<Integer> itr2 = seen.iterator();
				while (itr2.hasNext()) {
					Integer index = itr2.next();
					JavaScriptModule jsm = javaScriptDependencyGraph.findByIndex(index);
					msg += jsm.getModuleName();
					msg += ARROW;
				}
				msg += dependency.getModuleName();
				logger.warn(new StringBuilder("A Circular Dependency has been found [").append(dependency.getModuleName()).append("] [").append(msg).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				continue;
			}
			
			scanForCircularDependencies(dependency, seen);
		}
		// Flagged and popped only after all dependencies are handled, so the stack again holds
		// just the caller's path.
		module.setDependencyScanned(true);
		seen.pop();
	}
	

	/**
	 * Builds a map with the bundle list under wb and one entry per graph module under j, and
	 * serializes it with the debug flag passed to the serializer; returns null if serialization
	 * fails.
	 */
	public synchronized char[] getDependencyMap(List<String> fullDependencyList, boolean debug) {
		char[] jsDependencyMap = null;

		Map dependencyMap = new HashMap();

		List webBundleArray = new ArrayList();
		Map webBundleIndexMap = new HashMap();
		// Dojo bundles get indexes 0 to 3 and added modules follow in array order;
		// webBundleIndexMap maps each namespace to its index for the b field.
		int index = 0;
		for (IInternalWebBundle dojoWebBundle : dojoWebBundles) {
			Map webBundle = new HashMap();
			webBundle.put(LOWERCASE_I, new Integer(index));
			logger.trace(new StringBuilder("version hashcode for ").append(dojoWebBundle.getNamespace()).append(" = [").append(dojoWebBundle.getVersionHashCode()).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$
			webBundle.put(LOWERCASE_V, new Integer(dojoWebBundle.getVersionHashCode()));
			webBundle.put(LOWERCASE_N, dojoWebBundle.getNamespace());
			webBundleIndexMap.put(dojoWebBundle.getNamespace(), new Integer(index++));
			webBundleArray.add(webBundle);
		}

		for (IInternalWebBundle module : modules) {
			Map webBundle = new HashMap();
			webBundle.put(LOWERCASE_I, new Integer(index));
			logger.trace(new StringBuilder("version hashcode for ").append(module.getNamespace()).append(" = [").append(module.getVersionHashCode()).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$
			webBundle.put(LOWERCASE_V, new Integer(module.getVersionHashCode()));
			webBundle.put(LOWERCASE_N, module.getNamespace());
			webBundleIndexMap.put(module.getNamespace(), new Integer(index++));
			webBundleArray.add(webBundle);				
		}

		dependencyMap.put(LOWERCASE_WB, webBundleArray);

		List moduleArray = new ArrayList();
		dependencyMap.put(LOWERCASE_J, moduleArray);
		Iterator itr = javaScriptDependencyGraph.iterator();
		while (itr.hasNext()) {
			JavaScriptModule module = (JavaScriptModule) itr.next();
			Map jsModule = new HashMap();
			if (!module.isPlaceholder()) {
				// Module and dependency indexes are written as Base64 strings, while the bundle
				// index under b stays an Integer.
				jsModule.put(LOWERCASE_I, Base64Converter.intToBase64(module.getIndex()));
				jsModule.put(LOWERCASE_U, module.getExternalURI());
				jsModule.put(LOWERCASE_M, module.getModuleName());
				// l is true when this module's URI is in the caller's full dependency list.
				if (fullDependencyList.contains(module.getURI())) {
					jsModule.put(LOWERCASE_L, Boolean.TRUE);
				} else {
					jsModule.put(LOWERCASE_L, Boolean.FALSE);						
				}
				List dependencyArray = new ArrayList();
				Iterator itr2 = module.getDependencies();
				while (itr2.hasNext()) {
					JavaScriptModule dependencyModule = (JavaScriptModule) itr2.next();
					dependencyArray.add(Base64Converter.intToBase64(dependencyModule.getIndex()));
				}
				jsModule.put(LOWERCASE_D, dependencyArray);
				// Looked up by the value from getProvidingBundle in a map keyed by namespace; a
				// value not in the map gives a null index.
				Integer webBundleIndex = (Integer) webBundleIndexMap.get(module.getProvidingBundle());
				jsModule.put(LOWERCASE_B, webBundleIndex);
				if (module.getCssURIs() != null) {
					List<String> cssURIs = new ArrayList<String>();
					for (String cssURI: module.getCssURIs()) {
						// URIs are mapped to CSS module indexes; a URI the CSS graph does not know
						// is logged and left out.
						CSSModule cssModule = cssDependencyGraph.findModule(cssURI);
						if (cssModule != null) {
							cssURIs.add(Base64Converter.intToBase64(cssModule.getIndex()));
						} else {
							logger.error(new StringBuilder("Failed to locate a CSS Module for [").append(cssURI).append(']').toString()); //$NON-NLS-1$
						}
					}
					jsModule.put(LOWERCASE_C, cssURIs);
				}
			} else {
				// Placeholders carry only index, name, false for l and an empty dependency list,
				// since they have no provider or URI.
				jsModule.put(LOWERCASE_I, Base64Converter.intToBase64(module.getIndex()));
				jsModule.put(LOWERCASE_M, module.getModuleName());
				jsModule.put(LOWERCASE_L, Boolean.FALSE);
				jsModule.put(LOWERCASE_D, new ArrayList());
			}
			moduleArray.add(jsModule);
		}

		CharArrayWriter caw = new CharArrayWriter();				
		try {
			JSONSerializer.serialize(caw, dependencyMap, debug);
			jsDependencyMap = caw.toCharArray();
			logger.trace(new StringBuilder("jsDependencyMap [").append(new String(jsDependencyMap)).append(']').toString()); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsDependencyMap;
	}

	/**
	 * Exposes the static callbacks as non-enumerable global functions of the scope and attaches
	 * the Java objects they need.
	 */
	private void initScope(ScriptableObject scope, IInternalWebBundle[] providers) {
		// getMethods includes the public instance methods start and stop, which is why the
		// callbacks are looked up under the names startModule and stopModule and then exposed as
		// start and stop.
		Method methods[] = this.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(PRINT)) {
            	FunctionObject f = new FunctionObject(PRINT, methods[i], scope);
                scope.defineProperty(PRINT, f, ScriptableObject.DONTENUM);
            } else if (methods[i].getName().equals(READ_TEXT)) {
            	FunctionObject f = new FunctionObject(READ_TEXT, methods[i], scope);
                scope.defineProperty(READ_TEXT, f, ScriptableObject.DONTENUM);
            } else if (methods[i].getName().equals(LOAD)) {
            	FunctionObject f = new FunctionObject(LOAD, methods[i], scope);
                scope.defineProperty(LOAD, f, ScriptableObject.DONTENUM);
            } else if (methods[i].getName().equals(START_MODULE)) {
            	FunctionObject f = new FunctionObject(START, methods[i], scope);
                scope.defineProperty(START, f, ScriptableObject.DONTENUM);
            } else if (methods[i].getName().equals(STOP_MODULE)) {
            	FunctionObject f = new FunctionObject(STOP, methods[i], scope);
                scope.defineProperty(STOP, f, ScriptableObject.DONTENUM);
            } else if (methods[i].getName().equals(LOAD_MODULE)) {
            	FunctionObject f = new FunctionObject(LOAD_MODULE, methods[i], scope);
                scope.defineProperty(LOAD_MODULE, f, ScriptableObject.DONTENUM);
            } else if (methods[i].getName().equals(REQUIRE_LOCALIZATION)) {
            	FunctionObject f = new FunctionObject(REQUIRE_LOCALIZATION, methods[i], scope);
                scope.defineProperty(REQUIRE_LOCALIZATION, f, ScriptableObject.DONTENUM);
            } else if (methods[i].getName().equals(JS_ERROR)) {
            	FunctionObject f = new FunctionObject(JS_ERROR, methods[i], scope);
                scope.defineProperty(JS_ERROR, f, ScriptableObject.DONTENUM);
            } else if (methods[i].getName().equals(LOAD_FROM_STRING)) {
            	FunctionObject f = new FunctionObject(LOAD_FROM_STRING, methods[i], scope);
                scope.defineProperty(LOAD_FROM_STRING, f, ScriptableObject.DONTENUM);
            }
        }
        // The callbacks get these back with getAssociatedValue on thisObj, so they rely on being
        // called with this scope as thisObj.
        scope.associateValue(FRAMEWORK_CONTEXT, frameworkContext);
        scope.associateValue(PROVIDERS, providers);
        scope.associateValue(JS_TO_CSS_MAP, jsToCSSMap);
	}

	/**
	 * Given a web bundle it will return the javascript files that are to be ignored.
	 * 
	 * @param webBundle The web bundle the ignore list will be generated for
	 * @return An array of the javascript files that should be ignored
	 */
	private String[] getIgnoreList(IInternalWebBundle webBundle) {
		// Stays empty when the bundle has no ignore list or reading it fails; isJSIgnored then
		// ignores nothing.
		String[] ignoreList = new String[0];
		URL url = webBundle.getResource(META_INF_JSIGNORE_LST);
		if (url != null) {
			List<String> lines = new ArrayList<String>();
			InputStream is = null;
			try {
				is = url.openStream();
				// Each UTF-8 line is one entry, kept without trimming, so stray spaces prevent a
				// match.
				BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8")); //$NON-NLS-1$
				String line = ""; //$NON-NLS-1$
				while ((line = r.readLine()) != null) {
					lines.add(line);
				}
				// toArray allocates a new array sized to the lines, since the array passed in is
				// empty.
				ignoreList = lines.toArray(ignoreList);
			} catch (IOException e) {
				logger.error(new StringBuilder("Error while gettting ignore list for [").append(webBundle.getNamespace()).append(']').toString(), e); //$NON-NLS-1$
			}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {}
				}
			}		
		}
		return ignoreList;
	}

	/**
	 * Given a javascript file, determine if it should be ignored.
	 * 
	 * @param jsFile The name of the javascript file
	 * @param ignoreList The files that should be ignored
	 * @return true if the file should be ignored, false otherwise
	 */
	private boolean isJSIgnored(String jsFile, String[] ignoreList) {
		// A linear search for an exact match; an empty list returns false.
		boolean ignore = false;
		for (int i = 0; i < ignoreList.length; i++) {
			if (ignoreList[i].equals(jsFile)) {
				ignore = true;
				break;
			}
		}
		return ignore;
	}
	
	/**
	 * Logs each argument as its own line and returns undefined to the script.
	 */
	public static Object print(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        for (int i = 0; i < args.length; i++) {
            String s = Context.toString(args[i]);
            logger.info(new StringBuilder("javascript print [").append(s).append(']').toString()); //$NON-NLS-1$
        }
        return Context.getUndefinedValue();
    }
	
	/**
	 * Called with a URI and a module name; finds or creates the module, turns it into a real
	 * module when a provider holds the file, and records an edge from the module on top of the
	 * stack.
	 */
	public static void loadModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String uri = Context.toString(args[0]);
		String moduleName = Context.toString(args[1]);
		// A leading slash is added before the providers are searched with findResourceInBundle.
		uri = new StringBuilder(String.valueOf('/')).append(uri).toString();		
		Stack<JavaScriptModule> moduleStack = (Stack<JavaScriptModule>) ((ScriptableObject) thisObj).getAssociatedValue(MODULE_STACK);
		JavaScriptDependencyGraph javaScriptDependencyGraph = (JavaScriptDependencyGraph) ((ScriptableObject) thisObj).getAssociatedValue(JAVA_SCRIPT_DEPENDENCY_GRAPH);
		IInternalWebBundle[] providers = (IInternalWebBundle[]) ((ScriptableObject) thisObj).getAssociatedValue(PROVIDERS);
		
		Map<String, List<String>> jsToCSSMap = (Map<String, List<String>>) ((ScriptableObject) thisObj).getAssociatedValue(JS_TO_CSS_MAP);
		JavaScriptModule module = javaScriptDependencyGraph.findByModuleName(moduleName);
		// A real module found by name is not looked up again; only new names and placeholders
		// search the providers.
		if (module == null || module.isPlaceholder()) {
			String path = null;
			IInternalWebBundle provider = null;
			for (int j = 0; j < providers.length; j++) {
				path = JavaScriptUtils.findResourceInBundle(providers[j], uri);
				if (path != null) {
					provider = providers[j];
					break;
				}
			}
			if (path != null) {
				String[] cssURIs = null;
				// The CSS URIs come from jsToCSSMap at this moment; without an entry the module is
				// created or resolved with null CSS.
				if (jsToCSSMap.containsKey(moduleName)) {
					List<String> css = jsToCSSMap.get(moduleName);
					cssURIs = new String[css.size()];
					cssURIs = css.toArray(cssURIs);
				}
				if (module == null) {
					module = javaScriptDependencyGraph.addModule(uri, moduleName, provider, cssURIs);
				} else {
					logger.debug(new StringBuilder("Resolving placeholder for [").append(uri).append("] module[").append(moduleName).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					javaScriptDependencyGraph.resolvePlaceholder(uri, module, provider, cssURIs);
				}
			} else {
				// A name that no provider has becomes a placeholder, so later edges and a later
				// resolution can refer to it.
				if (module == null) {
					module = javaScriptDependencyGraph.addPlaceholderModule(uri, moduleName);
					logger.debug(new StringBuilder("Creating a placeholder for [").append(uri).append("] module[").append(moduleName).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else {
					logger.debug(new StringBuilder("Placeholder for [").append(uri.replace('~', '.')).append("] module[").append(moduleName).append("] requested").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		// No edge is added at top level, where the stack is empty, or when startModule pushed null
		// for an unknown file.
		if (module != null && !moduleStack.empty() && moduleStack.peek() != null) {
			JavaScriptModule parentModule = moduleStack.peek();
			parentModule.addDependency(module);
			module.addDependent(parentModule);
		}
    }

	/**
	 * Pushes the module whose file the analyzer is entering, so nested loadModule calls attach to
	 * it. Every start must be matched by a stop. When the module is not found null is pushed, so
	 * the stop still pops its own entry and what that file requires attaches to no module.
	 */
	public static void startModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Stack<JavaScriptModule> moduleStack = (Stack<JavaScriptModule>) ((ScriptableObject) thisObj).getAssociatedValue(MODULE_STACK);
		JavaScriptDependencyGraph javaScriptDependencyGraph = (JavaScriptDependencyGraph) ((ScriptableObject) thisObj).getAssociatedValue(JAVA_SCRIPT_DEPENDENCY_GRAPH);
		String uri = Context.toString(args[0]);
		uri = uri.replace('~', '.');
		JavaScriptModule module = javaScriptDependencyGraph.findByURI(uri);
		moduleStack.push(module);
		if (module == null)
			logger.error(new StringBuilder("Did not find module for [").append(uri).append(']').toString()); //$NON-NLS-1$
    }

	/**
	 * Pops without checking, so a stop without a matching start throws EmptyStackException inside
	 * the script evaluation.
	 */
	public static void stopModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Stack<JavaScriptModule> moduleStack = (Stack<JavaScriptModule>) ((ScriptableObject) thisObj).getAssociatedValue(MODULE_STACK);
		moduleStack.pop();
    }

	/**
	 * Registers a locale module for a bundle in the first provider that holds the moduleName
	 * directory and records it on the module on top of the stack.
	 */
	public static void requireLocalization(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Stack<JavaScriptModule> moduleStack = (Stack<JavaScriptModule>) ((ScriptableObject) thisObj).getAssociatedValue(MODULE_STACK);
		IInternalWebBundle[] providers = (IInternalWebBundle[]) ((ScriptableObject) thisObj).getAssociatedValue(PROVIDERS);
		JavaScriptDependencyGraph javaScriptDependencyGraph = (JavaScriptDependencyGraph) ((ScriptableObject) thisObj).getAssociatedValue(JAVA_SCRIPT_DEPENDENCY_GRAPH);

		// peek throws EmptyStackException on an empty stack, so this must be called between a
		// start and its stop.
		JavaScriptModule module = moduleStack.peek();
		String moduleName = Context.toString(args[0]);
		String bundleName = Context.toString(args[1]);
		String locale = Context.toString(args[2]);
		String packageName = Context.toString(args[3]);
		String availableFlatLocaleValues = Context.toString(args[4]);

		boolean availableFlatLocales = true;
		// Context.toString turns JavaScript null and undefined into the strings null and
		// undefined, which are mapped back here.
		if (locale.equals(NULL)||locale.equals(UNDEFINED))
			locale = null;
		if (availableFlatLocaleValues.equals(NULL)||availableFlatLocaleValues.equals(UNDEFINED))
			availableFlatLocales = false;
		
		String path = null;
		IWebBundle provider = null;
		for (int j = 0; j < providers.length; j++) {
			path = JavaScriptUtils.findResourceInBundle(providers[j], new StringBuilder(moduleName).append('/').toString());
			if (path != null) {
				provider = providers[j];
				break;
			}
		}
		if (path == null) {
			logger.error(new StringBuilder("Locale path [").append(moduleName).append("] is not found").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			LocaleId localeId = new LocaleId(provider.getNamespace(), path, packageName, bundleName, locale, availableFlatLocales);
			// Locale modules are shared: an equal LocaleId reuses the one already in the graph.
			JavaScriptLocaleModule localeModule = javaScriptDependencyGraph.findLocaleModule(localeId);
			if (localeModule == null) {
				localeModule = new JavaScriptLocaleModule(javaScriptDependencyGraph, localeId);
				javaScriptDependencyGraph.addLocaleModule(localeModule);
			}
			if (module != null)
				module.addLocale(localeId);
		}

    }

	/**
	 * Returns a file's text, taken first from a graph module with this URI, then with tildes
	 * turned into dots, and otherwise read from the first provider URL.
	 */
	public static Object readText(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		IInternalWebBundle[] providers = (IInternalWebBundle[]) ((ScriptableObject) thisObj).getAssociatedValue(PROVIDERS);
		JavaScriptDependencyGraph javaScriptDependencyGraph = (JavaScriptDependencyGraph) ((ScriptableObject) thisObj).getAssociatedValue(JAVA_SCRIPT_DEPENDENCY_GRAPH);
		
		InputStream is = null;
		String uri = Context.toString(args[0]);
		try {
			JavaScriptModule module = javaScriptDependencyGraph.findByURI(uri);
			if (module == null)
				module = javaScriptDependencyGraph.findByURI(uri.replace('~', '.'));

			if (module != null) {
				// A known module whose content is null falls through to reading the file from its
				// URL.
				byte[] content = module.getContent(false);
				if (content != null) {
					return new String(content, "utf-8"); //$NON-NLS-1$
				}
			}
			URL url = JavaScriptUtils.getURL(uri, providers);				
			if (url != null) {				
				is = url.openStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8")); //$NON-NLS-1$
				StringBuffer sb = new StringBuffer();
				String line = ""; //$NON-NLS-1$
				// Lines are rejoined with the platform line separator, including one after the
				// last line, so line endings may differ from the file.
				while ((line = r.readLine()) != null) {
					sb.append(line);
					sb.append(System.getProperty("line.separator")); //$NON-NLS-1$
				}
				return sb.toString();
			}
		} catch (IOException e) {
			logger.error(new StringBuilder("IOException on call to 'readText(").append(uri).append(")'").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		// Returned when no URL is found or reading fails; the script receives no text.
		return null;
    }

	/**
	 * Evaluates a provider file in the calling scope and returns its result, or null when no
	 * provider holds it or it cannot be read; the analyzer script itself is loaded this way.
	 */
	public static Object load(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		IInternalWebBundle[] providers = (IInternalWebBundle[]) ((ScriptableObject) thisObj).getAssociatedValue(PROVIDERS);
		
		InputStream is = null;
		String uri = Context.toString(args[0]);
		try {
			URL url = JavaScriptUtils.getURL(uri, providers);				
			if (url != null) {
				is = url.openStream();
				Reader r = new BufferedReader(new InputStreamReader(is, "utf-8")); //$NON-NLS-1$
				// Evaluation finishes before the finally block closes the stream, so closing it
				// there is safe.
				return cx.evaluateReader(thisObj, r, uri, 1, null);
			}
		} catch (IOException e) {
			logger.error(new StringBuilder("IOException on call to 'load(").append(uri).append(")'").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return null;
    }

	/**
	 * Logs a script failure as message : exception text; the script continues after the call.
	 */
	public static void jsError(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String msg = Context.toString(args[0]);
		String exc = Context.toString(args[1]);
		logger.error(new StringBuilder(msg).append(" : ").append(exc).toString()); //$NON-NLS-1$
    }

	/**
	 * Evaluates script text in the calling scope under the source name loadFromString and returns
	 * the result.
	 */
	public static Object loadFromString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    	String content = Context.toString(args[0]);
        Object returnValue = cx.evaluateString(thisObj, content, LOAD_FROM_STRING, 1, null);
        return returnValue;
    }	
	   
}
