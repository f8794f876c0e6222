/*
 * Keeps the registry of web bundles, Ajax modules, applications, application pages, CSS binding
 * sets, application/pages bindings, global properties and Ajax module aliases, and ties each
 * registration to servlets and listeners. start must run before anything else: it builds the
 * internal dojo, dijit, dojox, doh and core bundles, reads the configuration through a servlet
 * registered only for that moment, starts the CSS graph and JavaScript analyzer, registers the
 * script and style servlets and subscribes them as listeners. stop undoes this, unregisters every
 * servlet made per entry and clears the maps. Each register method checks ids against its map,
 * records entries, registers servlets where needed and notifies listeners while holding that map's
 * lock, and each returned registration object undoes one entry. Each application's debug include
 * provider collects page widgets from whichever of application, binding or page is registered
 * last.
 */
package net.galbenia.ajax.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galbenia.ajax.IJazzAjaxFrameworkRegistration;
import net.galbenia.ajax.IJazzAjaxFrameworkRegistry;
import net.galbenia.ajax.JazzAjaxFrameworkException;
import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.internal.ajaxapplication.AjaxApplicationServlet;
import net.galbenia.ajax.internal.ajaxmodule.AjaxModuleAliasServlet;
import net.galbenia.ajax.internal.ajaxmodule.AjaxModuleDOMLoader;
import net.galbenia.ajax.internal.ajaxmodule.AjaxModuleServlet;
import net.galbenia.ajax.internal.config.ConfigInitializerServlet;
import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.debug.DebugIncludesFragmentProvider;
import net.galbenia.ajax.internal.javascript.CrossServerPathHandler;
import net.galbenia.ajax.internal.javascript.JavaScriptDependencyAnalyzer;
import net.galbenia.ajax.internal.javascript.JavaScriptModule;
import net.galbenia.ajax.internal.javascript.JavaScriptServlet;
import net.galbenia.ajax.internal.style.CSSDependencyGraph;
import net.galbenia.ajax.internal.style.StyleServlet;
import net.galbenia.ajax.model.IAjaxApplication;
import net.galbenia.ajax.model.IAjaxApplicationPage;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleAlias;
import net.galbenia.ajax.model.IApplicationPagesBinding;
import net.galbenia.ajax.model.ICSSBindingSet;
import net.galbenia.ajax.model.IGlobalProperty;
import net.galbenia.ajax.model.IRegistration;
import net.galbenia.ajax.model.IWebBundle;
import net.galbenia.ajax.model.IWebBundleRegistration;
import net.galbenia.ajax.model.WebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves as both the registration side and the lookup side; the find and getAll methods read the
 * same maps the register methods fill.
 */
public class JazzAjaxFrameworkServiceImpl implements IJazzAjaxFrameworkRegistration, IJazzAjaxFrameworkRegistry {

	private static Log logger = LogFactory.getLog(JazzAjaxFrameworkServiceImpl.class);
	
	/**
	 * Used only inside start: the configuration servlet is registered at this alias and
	 * unregistered again before start returns.
	 */
	private static final String CONFIG_SERVLET_ALIAS = "/_config";
	
	private JavaScriptServlet javascriptServlet = null;
	private StyleServlet styleServlet = null;
	/**
	 * Set in start; its web UI prefix path forms the _js and _style aliases, and
	 * unregisterServlets rebuilds them from the same prefix to remove them.
	 */
	private JAFConfiguration jafConfiguration = null;
	private CSSDependencyGraph cssDependencyGraph = null;
	private JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer = null;
	/**
	 * Built in start over the four dojo-family bundles; it is subscribed to web bundle events.
	 */
	private CrossServerPathHandler serverInfoPathHandler = null;
	private IJazzAjaxFrameworkContext frameworkContext = null;
	/**
	 * Listener lists. Most are ArrayLists that are iterated while the matching map lock is held;
	 * the two copy-on-write lists are explained in the constructor.
	 */
	private List<IWebBundleListener> webBundleListenerList = null;
	private List<IAjaxModuleListener> ajaxModuleListenerList = null;
	private List<IAjaxApplicationListener> ajaxApplicationListenerList = null;
	private List<IAjaxApplicationPageListener> ajaxApplicationPageListenerList = null;
	private List<ICSSBindingSetListener> cssBindingSetListenerList = null;
	private List<IApplicationPagesBindingListener> applicationPagesBindingListenerList = null;
	private List<IGlobalPropertyListener> globalPropertyListenerList = null;
	private List<IAjaxModuleAliasListener> ajaxModuleAliasListenerList = null;
	
	/**
	 * Internal bundles created in start. The first four are handed to the analyzer, the CSS graph
	 * and the DOM loader, and are the fallbacks of findWebBundle; the core bundle is handed to the
	 * servlets.
	 */
	private IInternalWebBundle dojoWebBundle = null;
	private IInternalWebBundle dijitWebBundle = null;
	private IInternalWebBundle dojoxWebBundle = null;
	private IInternalWebBundle dohWebBundle = null;
	private IInternalWebBundle coreWebBundle = null;
	
	/**
	 * Registries keyed by id, except webBundleMap (by namespace), applicationPagesBindingMap (by
	 * application id) and ajaxModuleAliasMap (by alias). Each map object is also the lock for its
	 * own reads and writes.
	 */
	private Map<String, IWebBundle> webBundleMap = null;
	private Map<String, IAjaxModule> ajaxModuleMap = null;
	private Map<String, IAjaxApplication> applicationMap = null;
	private Map<String, IAjaxApplicationPage> applicationPageMap = null;
	private Map<String, ICSSBindingSet> cssBindingSetMap = null;
	private Map<String, IApplicationPagesBinding> applicationPagesBindingMap = null;
	private Map<String, IGlobalProperty> globalPropertyMap = null;
	private Map<String, IAjaxModuleAlias> ajaxModuleAliasMap = null;
	/**
	 * One debug include provider per registered application id. It is a concurrent map because
	 * page and binding registration iterate it under their own locks while applications add and
	 * remove entries under the application map lock.
	 */
	private Map<String, DebugIncludesFragmentProvider> debugIncludesMap = new ConcurrentHashMap<String, DebugIncludesFragmentProvider>();
	
	/**
	 * Creates the analyzer, the CSS graph, and empty maps and listener lists; no servlet or
	 * internal bundle exists until start runs.
	 */
	public JazzAjaxFrameworkServiceImpl() {
		super();
		this.javaScriptDependencyAnalyzer = new JavaScriptDependencyAnalyzer();
		this.cssDependencyGraph = new CSSDependencyGraph();
		this.webBundleListenerList = new ArrayList<IWebBundleListener>();
		this.ajaxModuleListenerList = new ArrayList<IAjaxModuleListener>();
		this.ajaxApplicationListenerList = new ArrayList<IAjaxApplicationListener>();
		this.ajaxApplicationPageListenerList = new ArrayList<IAjaxApplicationPageListener>();
		// The CSS binding set and global property lists are copy-on-write. Application servlets
		// join and leave them during application registration and unregistration, partly under
		// locks other than the one held while the lists are iterated, and iteration runs over a
		// snapshot.
		this.cssBindingSetListenerList = new CopyOnWriteArrayList<ICSSBindingSetListener>();
		this.applicationPagesBindingListenerList = new ArrayList<IApplicationPagesBindingListener>();
		this.globalPropertyListenerList = new CopyOnWriteArrayList<IGlobalPropertyListener>();
		this.ajaxModuleAliasListenerList = new ArrayList<IAjaxModuleAliasListener>();
		this.webBundleMap = new HashMap<String, IWebBundle>();
		this.ajaxModuleMap = new HashMap<String, IAjaxModule>();
		this.applicationMap = new HashMap<String, IAjaxApplication>();
		this.applicationPageMap = new HashMap<String, IAjaxApplicationPage>();
		this.cssBindingSetMap = new HashMap<String, ICSSBindingSet>();
		this.applicationPagesBindingMap = new HashMap<String, IApplicationPagesBinding>();
		this.globalPropertyMap = new HashMap<String, IGlobalProperty>();
		this.ajaxModuleAliasMap = new HashMap<String, IAjaxModuleAlias>();
	}

	/**
	 * The order matters. The configuration is needed for every alias and for the analyzer, the CSS
	 * graph is started before the analyzer that receives it, and listeners are subscribed last.
	 */
	public void start(IJazzAjaxFrameworkContext frameworkContext) {
		this.frameworkContext = frameworkContext;
		this.dojoWebBundle = frameworkContext.createInternalWebBundle(new WebBundle("org.dojotoolkit.dojo", "dojo", "/resources"));
		this.dijitWebBundle = frameworkContext.createInternalWebBundle(new WebBundle("org.dojotoolkit.dijit", "dijit", "/resources"));
		this.dojoxWebBundle = frameworkContext.createInternalWebBundle(new WebBundle("org.dojotoolkit.dojox", "dojox", "/resources"));
		this.dohWebBundle = frameworkContext.createInternalWebBundle(new WebBundle("org.dojotoolkit.doh", "doh", "/resources"));
		this.coreWebBundle = frameworkContext.createInternalWebBundle(new WebBundle("net.galbenia.ajax", "net.galbenia.ajax", "/resources"));
		// The configuration servlet is registered only long enough to read the configuration from
		// it, then unregistered, so the alias is free again once start returns.
		ConfigInitializerServlet configInitializerServlet = new ConfigInitializerServlet();
		frameworkContext.registerServlet(CONFIG_SERVLET_ALIAS, configInitializerServlet, null);
		jafConfiguration = configInitializerServlet.getJAFConfiguration();
		frameworkContext.unregisterServlet(CONFIG_SERVLET_ALIAS);
		// The handler receives the same analyzer, CSS graph and dojo-family bundles that are
		// started next, plus the configuration just read.
		this.serverInfoPathHandler = new CrossServerPathHandler(frameworkContext, javaScriptDependencyAnalyzer, cssDependencyGraph, new IInternalWebBundle[] { dojoWebBundle, dijitWebBundle, dojoxWebBundle, dohWebBundle }, jafConfiguration );
		this.cssDependencyGraph.start(frameworkContext, dojoWebBundle, dijitWebBundle, dojoxWebBundle);
		this.javaScriptDependencyAnalyzer.start(frameworkContext, jafConfiguration, dojoWebBundle, dijitWebBundle, dojoxWebBundle, dohWebBundle, this.serverInfoPathHandler, this.cssDependencyGraph);
		this.javascriptServlet = new JavaScriptServlet(this.javaScriptDependencyAnalyzer, frameworkContext, this.cssDependencyGraph, this.dojoWebBundle, this.dojoxWebBundle, this.coreWebBundle);
		// Alias is the configured prefix followed by "_js"; for example, a prefix of "/web/" gives
		// "/web/_js". unregisterServlets rebuilds it the same way.
		String javascriptServletAlias = jafConfiguration.getWebUIPrefixPath() + "_js";
		// The JavaScript servlet hears about CSS graph changes directly from the graph, not
		// through this class.
		this.cssDependencyGraph.addListener(javascriptServlet);
		logger.info( "Registering js servlet [" + javascriptServletAlias + ']' );
		frameworkContext.registerServlet(javascriptServletAlias, javascriptServlet, null);
		this.styleServlet = new StyleServlet(this.cssDependencyGraph, jafConfiguration);
		String styleServletAlias = jafConfiguration.getWebUIPrefixPath() + "_style";
		logger.info( "Registering style servlet [" + styleServletAlias + ']' );
		frameworkContext.registerServlet(styleServletAlias, this.styleServlet, null);
		// Subscriptions are made only here at the end of start; entries registered earlier are not
		// replayed to these listeners by this code.
		this.addWebBundleListener(javascriptServlet);
		this.addWebBundleListener(cssDependencyGraph);
		this.addWebBundleListener(javaScriptDependencyAnalyzer);
		this.addWebBundleListener(this.serverInfoPathHandler);
		this.addAjaxModuleListener(javaScriptDependencyAnalyzer);
		this.addAjaxApplicationPageListener(javaScriptDependencyAnalyzer);
		this.addAjaxApplicationListener(javaScriptDependencyAnalyzer);
		this.addCSSBindingSetListener(javaScriptDependencyAnalyzer);
	}

	/**
	 * Undoes start. The fixed listeners are removed first, then the shared servlets are
	 * unregistered, and the graph and analyzer are stopped. After that, each servlet made per
	 * alias, application and module is unregistered and every map is cleared. Listeners get no
	 * removal events for the entries dropped here.
	 */
	public void stop() {
		this.removeWebBundleListener(javascriptServlet);
		this.removeWebBundleListener(cssDependencyGraph);
		this.removeWebBundleListener(javaScriptDependencyAnalyzer);
		this.removeWebBundleListener(this.serverInfoPathHandler);
		this.removeAjaxModuleListener(javaScriptDependencyAnalyzer);
		this.removeAjaxApplicationPageListener(javaScriptDependencyAnalyzer);
		this.removeAjaxApplicationListener(javaScriptDependencyAnalyzer);
		this.removeCSSBindingSetListener(javaScriptDependencyAnalyzer);		
		this.unregisterServlets();
		this.cssDependencyGraph.stop();
		this.javaScriptDependencyAnalyzer.stop();
		this.applicationPagesBindingMap.clear();
		this.cssBindingSetMap.clear();
		this.applicationPageMap.clear();
		this.globalPropertyMap.clear();
		// Module alias servlets sit at the alias string itself, which is also the map key.
		for (IAjaxModuleAlias ajaxModuleAlias : ajaxModuleAliasMap.values()) {
			logger.info("Unregistering servlet for Ajax Module Alias [" + ajaxModuleAlias.getAlias() + ']' );
			frameworkContext.unregisterServlet(ajaxModuleAlias.getAlias());
		}
		this.ajaxModuleAliasMap.clear();		
		for (IAjaxApplication ajaxApplication : applicationMap.values()) {
			logger.info("Unregistering servlet for Ajax Application [" + ajaxApplication.getAlias() + ']' );
			frameworkContext.unregisterServlet(ajaxApplication.getAlias());
		}
		// The application servlets are subscribed to these two lists only.
		this.cssBindingSetListenerList.clear();
		this.globalPropertyListenerList.clear();
		this.applicationMap.clear();		
		// Module servlet aliases are not stored, so they are rebuilt from the id in the same
		// format used when the module was registered.
		for (IAjaxModule ajaxModule : ajaxModuleMap.values()) {
			String alias = "/_ajax-modules/" + ajaxModule.getId();
			logger.info("Unregistering servlet for Ajax Module [" + alias + ']' );
			frameworkContext.unregisterServlet(alias);
		}
		this.ajaxModuleMap.clear();		
		this.webBundleMap.clear();
		this.debugIncludesMap.clear();
	}
		
	/**
	 * Handle returned for one web bundle; unregister drops it by namespace.
	 */
	class WebBundleRegistration implements IWebBundleRegistration {
		private IWebBundle webBundle = null;
		WebBundleRegistration(IWebBundle webBundle) {
			this.webBundle = webBundle;
		}
		public IWebBundle getType() {
			return webBundle;
		}
		/**
		 * Removal from the map and the listener calls happen under the web bundle map lock, so a
		 * concurrent registration sees either the state before or the state after.
		 */
		public void unregister() {
			synchronized(webBundleMap) {
				webBundleMap.remove(this.webBundle.getNamespace());
				for (IWebBundleListener listener : webBundleListenerList) {
					listener.webBundlesRemoved(this.webBundle);
				}				
			}
		}
		/**
		 * Only asks the JavaScript servlet to refresh its extension registry; the map and
		 * listeners are untouched.
		 */
		public void extensionPointsUpdated() {
			javascriptServlet.updateJSExtensionRegistry();		
		}
	}
	
	/*
     * @see IJazzAjaxFrameworkRegistration#registerWebBundle(IWebBundle)
     */
	public IWebBundleRegistration registerWebBundle(IWebBundle webBundle) throws JazzAjaxFrameworkException {
		// registerWebBundles either returns one registration per input or throws, so with one
		// bundle, index 0 exists.
		IWebBundleRegistration[] registrations = registerWebBundles(webBundle);
		return registrations[0];
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerWebBundles(IWebBundle[])
     */
	public IWebBundleRegistration[] registerWebBundles(IWebBundle... webBundles)
	throws JazzAjaxFrameworkException {
		// Slots are filled in input order. i counts the bundles placed so far and bounds the
		// rollback loop below.
		WebBundleRegistration[] registrations = new WebBundleRegistration[webBundles.length];
		int i = 0;
		synchronized(webBundleMap) {
			for (IWebBundle webBundle : webBundles) {
				// A duplicate throws partway through. Bundles earlier in the same call are taken out
				// of the map again, so the call registers nothing.
				if (webBundleMap.containsKey(webBundle.getNamespace())) {
					// Example: take bundles A, B and C, where B's namespace is already taken. A
					// goes in at i=0. At B, i is 1, so this loop removes A before the throw, and C
					// is never examined.
					for (int j = 0; j < i; j++) {
						webBundleMap.remove(registrations[j].getType().getNamespace());
					}
					throw new JazzAjaxFrameworkException("A Web Bundle with a namespace of [" + webBundle.getNamespace() + "] has already been registered");
				}
				webBundleMap.put(webBundle.getNamespace(), webBundle);
				registrations[i++] = new WebBundleRegistration(webBundle);
			}
			// Listeners see the whole input array once, only after every bundle is in, and still
			// under the lock.
			for (IWebBundleListener listener : webBundleListenerList) {
				listener.webBundlesAdded(webBundles);
			}
		}	
		return registrations;	
	}

	/**
	 * Handle for one Ajax module; unregister also removes the module's servlet.
	 */
	class AjaxModuleRegistration implements IRegistration<IAjaxModule> {
		private IAjaxModule ajaxModule = null;
		AjaxModuleRegistration(IAjaxModule ajaxModule) {
			this.ajaxModule = ajaxModule;
		}
		public IAjaxModule getType() {
			return ajaxModule;
		}
		/**
		 * The map entry, the servlet at "/_ajax-modules/" plus the id, and the listener
		 * notification are all handled under the module map lock.
		 */
		public void unregister() {
			synchronized(ajaxModuleMap) {
				ajaxModuleMap.remove(this.ajaxModule.getId());
				String alias = "/_ajax-modules/" + ajaxModule.getId();
				logger.info("Unregistering servlet for Ajax Module [" + alias + ']' );
				frameworkContext.unregisterServlet(alias);
				for (IAjaxModuleListener listener : ajaxModuleListenerList) {
					listener.ajaxModulesRemoved(this.ajaxModule);
				}				
			}
		}
	}
	
	/*
     * @see IJazzAjaxFrameworkRegistration#registerAjaxModule(IAjaxModule)
     */
	public IRegistration<IAjaxModule> registerAjaxModule(IAjaxModule ajaxModule)
	throws JazzAjaxFrameworkException {
		// Returns null when validation drops the module (id already taken or widget class
		// unknown), because those cases log an error rather than throw.
		IRegistration<IAjaxModule>[] registrations = registerAjaxModules(ajaxModule);
		if (registrations.length > 0) {
			return registrations[0];
		} else {
			return null;
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerAjaxModules(IAjaxModule[])
     */
	public IRegistration<IAjaxModule>[] registerAjaxModules(IAjaxModule... ajaxModules)
	throws JazzAjaxFrameworkException {
		// Validation logs and drops bad modules, so the rest of the method only handles modules
		// whose widget class was found in the dependency graph; that is why findByModuleName is
		// dereferenced without a null check below.
		IAjaxModule validAjaxModules[] = this.validateAjaxModules(ajaxModules);
		AjaxModuleRegistration[] registrations = new AjaxModuleRegistration[validAjaxModules.length];
		List<String> widgetClassList = new ArrayList<String>();
		// Collects the widget classes that have no DOM string yet, so the loader runs only for
		// those.
		for (IAjaxModule ajaxModule : validAjaxModules) {
			JavaScriptModule module = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(ajaxModule.getWidgetClass());
			if (module.getDom() == null) {
				logger.debug("DOM string not found for [" + ajaxModule.getWidgetClass() + ']');
				widgetClassList.add(ajaxModule.getWidgetClass());
			} else {
				logger.debug("DOM string found for [" + ajaxModule.getWidgetClass() + ']');
			}
		}
		if (widgetClassList.size() > 0) {
			String[] widgetClasses = new String[widgetClassList.size()];
			widgetClasses = widgetClassList.toArray(widgetClasses);
			// The array holds four fixed dojo-family slots, then one internal wrapper per
			// registered bundle. For example, 3 registered bundles give 7 slots, with indices 4 to
			// 6 wrapped here. The core bundle is not among them.
			IInternalWebBundle[] providers = new IInternalWebBundle[webBundleMap.size() + 4];
			providers[0] = dojoWebBundle;
			providers[1] = dijitWebBundle;
			providers[2] = dojoxWebBundle;
			providers[3] = dohWebBundle;
			int index = 4;
			for (IWebBundle webBundle : webBundleMap.values()) {
				providers[index++] = this.frameworkContext.createInternalWebBundle(webBundle);
			}
			try {
				logger.debug("Running DOM Loader");
				// domMap maps a widget class to its DOM string. Only the classes it returns get a
				// DOM set, and the serialize file is written only when at least one was found, so
				// the strings set here are recorded.
				Map<String, String> domMap = AjaxModuleDOMLoader.getDomMap(widgetClasses, javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph(), providers);
				for (String widgetClass : domMap.keySet()) {
					JavaScriptModule module = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(widgetClass);
					logger.debug("Setting DOM string for [" + widgetClass + ']');
					module.setDom(domMap.get(widgetClass));
				}
				if (domMap.size() > 0) {
					logger.debug("Writing serialixe file to record dom strings");
					javaScriptDependencyAnalyzer.writeSerializeFile();
				}
			} catch (Throwable t) {
				StringBuffer msg = new StringBuffer();
				for (String widgetClass : widgetClasses) {
					msg.append(widgetClass);
					msg.append(' ');
				}
				logger.warn( "Failed to obtain DOMs for Ajax Modules [ " + msg + "] [" + t.getMessage() + ']');
				logger.debug(t);
			}			
		}
		int i = 0;
		// Each module gets its own servlet at "/_ajax-modules/" plus the id; for example, id
		// "chat" gives "/_ajax-modules/chat". The servlet is registered before the map entry is
		// added.
		synchronized(ajaxModuleMap) {
			for (IAjaxModule ajaxModule : validAjaxModules) {
				JavaScriptModule module = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(ajaxModule.getWidgetClass());
				AjaxModuleServlet ajaxModuleServlet = new AjaxModuleServlet(this.coreWebBundle, ajaxModule, this.cssDependencyGraph, javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph(), jafConfiguration, this, this.frameworkContext, module.getDom());
				String alias = "/_ajax-modules/" + ajaxModule.getId();
				logger.info("Registering servlet for Ajax Module [" + alias + ']' );
				frameworkContext.registerServlet(alias, ajaxModuleServlet, null);
				ajaxModuleMap.put(ajaxModule.getId(), ajaxModule);
				registrations[i++] = new AjaxModuleRegistration(ajaxModule);				
			}
			// Listeners receive the validated array, not the caller's input.
			for (IAjaxModuleListener listener : ajaxModuleListenerList) {
				listener.ajaxModulesAdded(validAjaxModules);
			}
		}
		return registrations;
	}
	
	/**
	 * Keeps input order. Each rejected module gets one error log, checked first for a taken id and
	 * then for a widget class missing from the dependency graph. When nothing passes, an empty
	 * array comes back, and the register methods then return an empty registrations array.
	 */
	private IAjaxModule[] validateAjaxModules(IAjaxModule... ajaxModules) {
		IAjaxModule[] validAjaxModules = null;
		List<IAjaxModule> validAjaxModuleList = new ArrayList<IAjaxModule>();
		for (IAjaxModule ajaxModule : ajaxModules) {
			if (ajaxModuleMap.containsKey(ajaxModule.getId())) {
				logger.error("An Ajax Module with a id of [" + ajaxModule.getId() + "] has already been registered");
			} else if (javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(ajaxModule.getWidgetClass()) == null) {
				logger.error("Unable to locate specified widget class [" + ajaxModule.getWidgetClass() + "] for Ajax Module with a id of [" + ajaxModule.getId() + ']');
			} else {
				validAjaxModuleList.add(ajaxModule);
			}
		}
		validAjaxModules = new IAjaxModule[validAjaxModuleList.size()];
		validAjaxModules = validAjaxModuleList.toArray(validAjaxModules);		
		return validAjaxModules;
	}

	/**
	 * Keeps the application's servlet so unregister can remove it from the two listener lists it
	 * joined.
	 */
	class AjaxApplicationRegistration implements IRegistration<IAjaxApplication> {
		private IAjaxApplication ajaxApplication = null;
		private AjaxApplicationServlet ajaxApplicationServlet = null;
		AjaxApplicationRegistration(IAjaxApplication ajaxApplication, AjaxApplicationServlet ajaxApplicationServlet) {
			this.ajaxApplication = ajaxApplication;
			this.ajaxApplicationServlet = ajaxApplicationServlet;
		}
		public IAjaxApplication getType() {
			return ajaxApplication;
		}
		/**
		 * Mirrors registration: removes the map entry, the servlet at the application's alias, the
		 * debug provider and both listener subscriptions, then notifies application listeners, all
		 * under the application map lock.
		 */
		public void unregister() {
			synchronized(applicationMap) {
				applicationMap.remove(this.ajaxApplication.getId());
				logger.info("Unregistering servlet for Ajax Application [" + ajaxApplication.getAlias() + ']' );
				frameworkContext.unregisterServlet(ajaxApplication.getAlias());
				debugIncludesMap.remove(this.ajaxApplication.getId());
				removeCSSBindingSetListener(ajaxApplicationServlet);
				removeGlobalPropertyListener(ajaxApplicationServlet);
				for (IAjaxApplicationListener listener : ajaxApplicationListenerList) {
					listener.ajaxApplicationsRemoved(this.ajaxApplication);
				}				
			}
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerAjaxApplication(IAjaxApplication)
     */
	public IRegistration<IAjaxApplication> registerAjaxApplication(IAjaxApplication ajaxApplication)
	throws JazzAjaxFrameworkException {
		// Returns null when validation drops the application, since a duplicate id or an unknown
		// js class is logged, not thrown.
		IRegistration<IAjaxApplication>[] registrations = registerAjaxApplications(ajaxApplication);
		if (registrations.length > 0) {
			return registrations[0];
		} else {
			return null;
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerAjaxApplications(IAjaxApplication[])
     */
	public IRegistration<IAjaxApplication>[] registerAjaxApplications(IAjaxApplication... ajaxApplications)
	throws JazzAjaxFrameworkException {
		IAjaxApplication validAjaxApplications[] = this.validateAjaxApplications(ajaxApplications);
		AjaxApplicationRegistration[] registrations = new AjaxApplicationRegistration[validAjaxApplications.length];
		int i = 0;
		synchronized(applicationMap) {
			for (IAjaxApplication ajaxApplication : validAjaxApplications) {
				// Each application gets its own debug include provider, built from its js class
				// and stored under its id, so pages and bindings registered later can find it.
				DebugIncludesFragmentProvider difp = new DebugIncludesFragmentProvider(
						ajaxApplication.getJsclass(), 
						this.javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph(), 
						this.jafConfiguration);
				this.debugIncludesMap.put(ajaxApplication.getId(), difp);
				// Adds the widgets of pages already registered and bound to this application.
				// Example: a binding for application "a" lists p1 and p2, but only p1 is
				// registered; the provider gets p1's widget now, and p2's widget when p2 is
				// registered.
				for (IApplicationPagesBinding applicationPagesBinding : applicationPagesBindingMap.values()) {
					if (applicationPagesBinding.getApplicationId().equals(ajaxApplication.getId())) {
						String[] pageIds = applicationPagesBinding.getPageIds();
						for (String pageId : pageIds) {
							IAjaxApplicationPage ajaxApplicationPage = this.applicationPageMap.get(pageId);
							if (ajaxApplicationPage != null) {
								difp.addPageWidget(ajaxApplicationPage.getWidget());
							}
						}						
					}
				}				
				AjaxApplicationServlet ajaxApplicationServlet = new AjaxApplicationServlet(
						ajaxApplication, 
						this.coreWebBundle, 
						this.cssDependencyGraph, 
						javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph(), 
						jafConfiguration,
						difp,
						frameworkContext);
				// The servlet first receives the current global properties and is then subscribed,
				// both under the global property map lock. registerGlobalProperties holds that
				// same lock, so a property registered concurrently is neither missed nor delivered
				// twice.
				synchronized(globalPropertyMap) {
					IGlobalProperty[] globalProperties = new IGlobalProperty[this.globalPropertyMap.size()];
					globalProperties = this.globalPropertyMap.values().toArray(globalProperties);
					ajaxApplicationServlet.globalPropertiesAdded(globalProperties);
					addGlobalPropertyListener(ajaxApplicationServlet);
				}
				// CSS binding sets registered before this point are not replayed to the new
				// servlet.
				this.addCSSBindingSetListener(ajaxApplicationServlet);
				logger.info("Registering servlet for Ajax Application [" + ajaxApplication.getAlias() + ']' );
				// The servlet is registered at the application's own alias; module aliases later
				// only log a clash with it.
				frameworkContext.registerServlet(ajaxApplication.getAlias(), ajaxApplicationServlet, null);
				applicationMap.put(ajaxApplication.getId(), ajaxApplication);
				registrations[i++] = new AjaxApplicationRegistration(ajaxApplication, ajaxApplicationServlet);				
			}
			// Listeners receive the validated array once, after every servlet is registered.
			for (IAjaxApplicationListener listener : ajaxApplicationListenerList) {
				listener.ajaxApplicationsAdded(validAjaxApplications);
			}
		}
		return registrations;
	}
	
	private IAjaxApplication[] validateAjaxApplications(IAjaxApplication... ajaxApplications) {
		IAjaxApplication[] validAjaxApplications = null;
		List<IAjaxApplication> validAjaxApplicationList = new ArrayList<IAjaxApplication>();
		for (IAjaxApplication ajaxApplication : ajaxApplications) {
			if (applicationMap.containsKey(ajaxApplication.getId())) {
				logger.error("An Ajax Application with a id of [" + ajaxApplication.getId() + "] has already been registered");
			} else if (javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(ajaxApplication.getJsclass()) == null) {
				logger.error("Unable to locate specified widget class [" + ajaxApplication.getJsclass() + "] for Ajax Application with a id of [" + ajaxApplication.getId() + ']');
			} else {
				validAjaxApplicationList.add(ajaxApplication);
			}
		}
		validAjaxApplications = new IAjaxApplication[validAjaxApplicationList.size()];
		validAjaxApplications = validAjaxApplicationList.toArray(validAjaxApplications);		
		return validAjaxApplications;
	}

	/**
	 * Handle for one application page; unregister removes its widget from the debug providers.
	 */
	class AjaxApplicationPageRegistration implements IRegistration<IAjaxApplicationPage> {
		private IAjaxApplicationPage ajaxApplicationPage = null;
		AjaxApplicationPageRegistration(IAjaxApplicationPage ajaxApplicationPage) {
			this.ajaxApplicationPage = ajaxApplicationPage;
		}
		public IAjaxApplicationPage getType() {
			return ajaxApplicationPage;
		}
		/**
		 * The widget is removed from every application's provider, not only from providers whose
		 * binding lists this page.
		 */
		public void unregister() {
			synchronized(applicationPageMap) {
				applicationPageMap.remove(this.ajaxApplicationPage.getId());
				Iterator<DebugIncludesFragmentProvider> itr = debugIncludesMap.values().iterator();
				while (itr.hasNext()) {
					DebugIncludesFragmentProvider provider = itr.next();
					provider.removePageWidget(this.ajaxApplicationPage.getWidget());
				}				
				for (IAjaxApplicationPageListener listener : ajaxApplicationPageListenerList) {
					listener.ajaxApplicationPagesRemoved(this.ajaxApplicationPage);
				}				
			}
		}
	}
	
	/*
     * @see IJazzAjaxFrameworkRegistration#registerAjaxApplicationPage(IAjaxApplicationPage)
     */
	public IRegistration<IAjaxApplicationPage> registerAjaxApplicationPage(IAjaxApplicationPage ajaxApplicationPage)
	throws JazzAjaxFrameworkException {
		// Returns null when the page is dropped as a duplicate or for an unknown widget, since
		// both cases only log.
		IRegistration<IAjaxApplicationPage>[] registrations = registerAjaxApplicationPages(ajaxApplicationPage);
		if (registrations.length > 0) {
			return registrations[0];
		} else {
			return null;
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerAjaxApplicationPages(IAjaxApplicationPage[])
     */
	public IRegistration<IAjaxApplicationPage>[] registerAjaxApplicationPages(IAjaxApplicationPage... ajaxApplicationPages)
	throws JazzAjaxFrameworkException {
		// Validation runs before the lock is taken, and the loop below repeats the same checks
		// under the lock. registeredPages and i track what actually got in.
		IAjaxApplicationPage validAjaxApplicationPages[] = this.validateAjaxApplicationPages(ajaxApplicationPages);
		AjaxApplicationPageRegistration[] registrations = new AjaxApplicationPageRegistration[validAjaxApplicationPages.length];
		List<IAjaxApplicationPage> registeredPages = new ArrayList<IAjaxApplicationPage>();
		int i = 0;
		synchronized(applicationPageMap) {
			for (IAjaxApplicationPage ajaxApplicationPage : validAjaxApplicationPages) {
				// Rechecked under the lock. When the same id appears twice in one call, both
				// copies pass validation, but the second is rejected here because the first is by
				// then in the map.
				if (applicationPageMap.containsKey(ajaxApplicationPage.getId())) {
					logger.error("An Ajax Application Page with a id of [" + ajaxApplicationPage.getId() + "] has already been registered");
				} else if (javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(ajaxApplicationPage.getWidget()) == null) {
					logger.error( "Unable to locate specified widget class [" + ajaxApplicationPage.getWidget() + "] for Ajax Application Page with a id of [" + ajaxApplicationPage.getId() + ']');
				} else {
					// For each application with a provider, scans the bindings for that
					// application; the break stops the scan of one binding's page ids at the first
					// match, so a page listed twice adds its widget once per binding.
					Iterator<String> itr = debugIncludesMap.keySet().iterator();
					while (itr.hasNext()) {
						String applicationId = itr.next();
						DebugIncludesFragmentProvider provider = debugIncludesMap.get(applicationId);
						for (IApplicationPagesBinding applicationPagesBinding : applicationPagesBindingMap.values()) {
							if (applicationPagesBinding.getApplicationId().equals(applicationId)) {
								String[] pageIds = applicationPagesBinding.getPageIds();
								for (String pageId : pageIds) {
									if (ajaxApplicationPage.getId().equals(pageId)) {
										provider.addPageWidget(ajaxApplicationPage.getWidget());
										break;
									}
								}
							}
						}
					}															
					applicationPageMap.put(ajaxApplicationPage.getId(), ajaxApplicationPage);
					registrations[i++] = new AjaxApplicationPageRegistration(ajaxApplicationPage);
					registeredPages.add(ajaxApplicationPage);
				}
			}
			// Listeners and the caller get only the pages that passed the checks above.
			for (IAjaxApplicationPageListener listener : ajaxApplicationPageListenerList) {
				listener.ajaxApplicationPagesAdded(registeredPages.toArray(new IAjaxApplicationPage[registeredPages.size()]));
			}
		}	
		// Trims the registrations to those made. For example, 3 validated pages with 1 rejected by
		// the recheck give i=2, and the returned array has length 2 with no null slots.
		return Arrays.copyOf(registrations, i);
	}
	
	/**
	 * Same checks as the module and application validators, against the page map and the widget
	 * class; input order is kept and rejected pages are only logged.
	 */
	private IAjaxApplicationPage[] validateAjaxApplicationPages(IAjaxApplicationPage... ajaxApplicationPages) {
		IAjaxApplicationPage[] validAjaxApplicationPages = null;
		List<IAjaxApplicationPage> validAjaxApplicationPageList = new ArrayList<IAjaxApplicationPage>();
		for (IAjaxApplicationPage ajaxApplicationPage : ajaxApplicationPages) {
			if (applicationPageMap.containsKey(ajaxApplicationPage.getId())) {
				logger.error("An Ajax Application Page with a id of [" + ajaxApplicationPage.getId() + "] has already been registered");
			} else if (javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(ajaxApplicationPage.getWidget()) == null) {
				logger.error("Unable to locate specified widget class [" + ajaxApplicationPage.getWidget() + "] for Ajax Application Page with a id of [" + ajaxApplicationPage.getId() + ']');
			} else {
				validAjaxApplicationPageList.add(ajaxApplicationPage);
			}
		}
		validAjaxApplicationPages = new IAjaxApplicationPage[validAjaxApplicationPageList.size()];
		validAjaxApplicationPages = validAjaxApplicationPageList.toArray(validAjaxApplicationPages);		
		return validAjaxApplicationPages;
	}

	/**
	 * Handle for one CSS binding set; unregister notifies the CSS binding listeners, which include
	 * application servlets.
	 */
	class CSSBindingSetRegistration implements IRegistration<ICSSBindingSet> {
		private ICSSBindingSet cssBindingSet = null;
		CSSBindingSetRegistration(ICSSBindingSet cssBindingSet) {
			this.cssBindingSet = cssBindingSet;
		}
		public ICSSBindingSet getType() {
			return this.cssBindingSet;
		}
		public void unregister() {
			synchronized(cssBindingSetMap) {
				cssBindingSetMap.remove(this.cssBindingSet.getId());
				for (ICSSBindingSetListener listener : cssBindingSetListenerList) {
					listener.cssBindingSetsRemoved(this.cssBindingSet);
				}				
			}
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerCSSBindingSet(ICSSBindingSet)
     */
	public IRegistration<ICSSBindingSet> registerCSSBindingSet(ICSSBindingSet cssBindingSet)
	throws JazzAjaxFrameworkException {
		// Returns null when the id is already taken, because duplicates are logged and skipped.
		IRegistration<ICSSBindingSet>[] registrations = registerCSSBindingSets(cssBindingSet);
		if (registrations.length > 0) {
			return registrations[0];
		} else {
			return null;
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerCSSBindingSets(ICSSBindingSet[])
     */
	public IRegistration<ICSSBindingSet>[] registerCSSBindingSets(ICSSBindingSet... cssBindingSets)
	throws JazzAjaxFrameworkException {
		// Duplicates are logged and skipped here rather than thrown, so the result can be shorter
		// than the input, or empty.
		List<IRegistration<ICSSBindingSet>> registrationList = new ArrayList<IRegistration<ICSSBindingSet>>();
		List<ICSSBindingSet> validCSSBindingSetList = new ArrayList<ICSSBindingSet>();
		synchronized(cssBindingSetMap) {
			for (ICSSBindingSet cssBindingSet : cssBindingSets) {
				if (cssBindingSetMap.containsKey(cssBindingSet.getId())) {
					logger.error("An CSS Binding Set with a id of [" + cssBindingSet.getId() + "] has already been registered");
				} else {
					cssBindingSetMap.put(cssBindingSet.getId(), cssBindingSet);
					registrationList.add(new CSSBindingSetRegistration(cssBindingSet));
					validCSSBindingSetList.add(cssBindingSet);
				}
			}		
			ICSSBindingSet[] validCSSBindingSets = new ICSSBindingSet[validCSSBindingSetList.size()];
			validCSSBindingSets = validCSSBindingSetList.toArray(validCSSBindingSets);		
			// Listeners get only the newly added sets, and are still called when that array is
			// empty.
			for (ICSSBindingSetListener listener : cssBindingSetListenerList) {
				listener.cssBindingSetsAdded(validCSSBindingSets);
			}
		}	
		IRegistration[] registrations = new CSSBindingSetRegistration[registrationList.size()];
		registrations = registrationList.toArray(registrations);
		return registrations;
	}
	
	/**
	 * Handle for one application/pages binding, which is keyed by its application id.
	 */
	class ApplicationPagesBindingRegistration implements IRegistration<IApplicationPagesBinding> {
		private IApplicationPagesBinding applicationPagesBinding = null;
		ApplicationPagesBindingRegistration(IApplicationPagesBinding applicationPagesBinding) {
			this.applicationPagesBinding = applicationPagesBinding;
		}
		public IApplicationPagesBinding getType() {
			return this.applicationPagesBinding;
		}
		/**
		 * Removal uses the application id, the same key used on registration. The debug providers
		 * keep the page widgets this binding added.
		 */
		public void unregister() {
			synchronized(applicationPagesBindingMap) {
				applicationPagesBindingMap.remove(this.applicationPagesBinding.getApplicationId());
				for (IApplicationPagesBindingListener listener : applicationPagesBindingListenerList) {
					listener.applicationPagesBindingsRemoved(this.applicationPagesBinding);
				}				
			}
		}
	}
	
	/*
     * @see IJazzAjaxFrameworkRegistration#registerApplicationPagesBinding(IApplicationPagesBinding)
     */
	public IRegistration<IApplicationPagesBinding> registerApplicationPagesBinding(IApplicationPagesBinding applicationPagesBinding)
	throws JazzAjaxFrameworkException {
		// registerApplicationPagesBindings throws on duplicates, so this only returns null if the
		// returned array is empty.
		IRegistration<IApplicationPagesBinding>[] registrations = registerApplicationPagesBindings(applicationPagesBinding);
		if (registrations.length > 0) {
			return registrations[0];
		} else {
			return null;
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerApplicationPagesBindings(IApplicationPagesBinding[])
     */
	public IRegistration<IApplicationPagesBinding>[] registerApplicationPagesBindings(IApplicationPagesBinding... applicationPagesBindings)
	throws JazzAjaxFrameworkException {
		// The array is sized to the input; a duplicate application id throws partway through.
		ApplicationPagesBindingRegistration[] registrations = new ApplicationPagesBindingRegistration[applicationPagesBindings.length];
		int i = 0;
		synchronized(applicationPagesBindingMap) {
			for (IApplicationPagesBinding applicationPagesBinding : applicationPagesBindings) {
				if (applicationPagesBindingMap.containsKey(applicationPagesBinding.getApplicationId())) {
					throw new JazzAjaxFrameworkException("An Application/Pages Binding with a id of [" + applicationPagesBinding.getApplicationId() + "] has already been registered");
				} else {
					// Looks for the provider of this binding's application and gives it the
					// widgets of listed pages that are already registered. Pages registered later
					// are added in registerAjaxApplicationPages instead.
					Iterator<String> itr = debugIncludesMap.keySet().iterator();
					while (itr.hasNext()) {
						String applicationId = itr.next();
						DebugIncludesFragmentProvider provider = debugIncludesMap.get(applicationId);
						if (applicationPagesBinding.getApplicationId().equals(applicationId)) {
							String[] pageIds = applicationPagesBinding.getPageIds();
							for (String pageId : pageIds) {
								IAjaxApplicationPage ajaxApplicationPage = this.applicationPageMap.get(pageId);
								if (ajaxApplicationPage != null) {
									provider.addPageWidget(ajaxApplicationPage.getWidget());
								}
							}						
						}						
					}															
					applicationPagesBindingMap.put(applicationPagesBinding.getApplicationId(), applicationPagesBinding);
					registrations[i++] = new ApplicationPagesBindingRegistration(applicationPagesBinding);
				}
			}
			// Listeners get the caller's whole input array.
			for (IApplicationPagesBindingListener listener : applicationPagesBindingListenerList) {
				listener.applicationPagesBindingsAdded(applicationPagesBindings);
			}
		}	
		return registrations;
	}
	
	/**
	 * Handle for one global property; unregister notifies the application servlets subscribed in
	 * registerAjaxApplications.
	 */
	class GlobalPropertyRegistration implements IRegistration<IGlobalProperty> {
		private IGlobalProperty globalProperty = null;
		GlobalPropertyRegistration(IGlobalProperty globalProperty) {
			this.globalProperty = globalProperty;
		}
		public IGlobalProperty getType() {
			return this.globalProperty;
		}
		public void unregister() {
			synchronized(globalPropertyMap) {
				globalPropertyMap.remove(this.globalProperty.getId());
				for (IGlobalPropertyListener listener : globalPropertyListenerList) {
					listener.globalPropertiesRemoved(this.globalProperty);
				}				
			}
		}
	}

	
	/*
     * @see IJazzAjaxFrameworkRegistration#registerGlobalProperty(IGlobalProperty)
     */
	public IRegistration<IGlobalProperty> registerGlobalProperty(IGlobalProperty globalProperty)
	throws JazzAjaxFrameworkException {
		// A duplicate id throws in registerGlobalProperties, so a single property either gets a
		// registration or an exception.
		IRegistration<IGlobalProperty>[] registrations = registerGlobalProperties(globalProperty);
		if (registrations.length > 0) {
			return registrations[0];
		} else {
			return null;
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerGlobalProperties(IGlobalProperty[])
     */
	public IRegistration<IGlobalProperty>[] registerGlobalProperties(IGlobalProperty... globalProperties)
	throws JazzAjaxFrameworkException {
		// Duplicate ids throw; ids are compared only against the map, which grows as the loop adds
		// entries.
		IRegistration[] registrations = new GlobalPropertyRegistration[globalProperties.length];
		int i = 0;
		synchronized(globalPropertyMap) {
			for (IGlobalProperty globalProperty : globalProperties) {
				if (globalPropertyMap.containsKey(globalProperty.getId())) {
					throw new JazzAjaxFrameworkException("A Global Property with a id of [" + globalProperty.getId() + "] has already been registered");
				} else {
					globalPropertyMap.put(globalProperty.getId(), globalProperty);
					registrations[i++] = new GlobalPropertyRegistration(globalProperty);
				}
			}
			// Listeners, including every registered application servlet, get the caller's whole
			// input array while the lock is still held.
			for (IGlobalPropertyListener listener : globalPropertyListenerList) {
				listener.globalPropertiesAdded(globalProperties);
			}
		}
		return registrations;
	}	

	/**
	 * Handle for one module alias, which is keyed by the alias string rather than by the id.
	 */
	class AjaxModuleAliasRegistration implements IRegistration<IAjaxModuleAlias> {
		private IAjaxModuleAlias ajaxModuleAlias = null;
		AjaxModuleAliasRegistration(IAjaxModuleAlias ajaxModuleAlias) {
			this.ajaxModuleAlias = ajaxModuleAlias;
		}
		public IAjaxModuleAlias getType() {
			return ajaxModuleAlias;
		}
		/**
		 * The alias string is used as the map key, the servlet path and the log text.
		 */
		public void unregister() {
			synchronized(ajaxModuleAliasMap) {
				ajaxModuleAliasMap.remove(this.ajaxModuleAlias.getAlias());
				logger.info("Unregistering servlet for Ajax Module Alias [" + ajaxModuleAlias.getAlias() + ']' );
				frameworkContext.unregisterServlet(ajaxModuleAlias.getAlias());
				for (IAjaxModuleAliasListener listener : ajaxModuleAliasListenerList) {
					listener.ajaxModuleAliasesRemoved(this.ajaxModuleAlias);
				}				
			}
		}
	}
	
	/*
     * @see IJazzAjaxFrameworkRegistration#registerAjaxModuleAlias(IAjaxModuleAlias)
     */
	public IRegistration<IAjaxModuleAlias> registerAjaxModuleAlias(IAjaxModuleAlias ajaxModuleAlias)
	throws JazzAjaxFrameworkException {
		// registerAjaxModuleAliases throws on a taken alias, so null comes back only for an empty
		// result.
		IRegistration<IAjaxModuleAlias>[] registrations = registerAjaxModuleAliases(ajaxModuleAlias);
		if (registrations.length > 0) {
			return registrations[0];
		} else {
			return null;
		}
	}

	/*
     * @see IJazzAjaxFrameworkRegistration#registerAjaxModuleAliases(IAjaxModuleAlias[])
     */
	public IRegistration<IAjaxModuleAlias>[] registerAjaxModuleAliases(IAjaxModuleAlias... ajaxModuleAliases)
	throws JazzAjaxFrameworkException {
		// Only an alias already in this map throws. A clash with an application alias is logged
		// below, but the servlet is still registered.
		IRegistration[] registrations = new AjaxModuleAliasRegistration[ajaxModuleAliases.length];
		int i = 0;
		synchronized(ajaxModuleAliasMap) {
			for (IAjaxModuleAlias ajaxModuleAlias : ajaxModuleAliases) {
				if (ajaxModuleAliasMap.containsKey(ajaxModuleAlias.getAlias())) {
					throw new JazzAjaxFrameworkException("An Ajax Module Alias with using an alias of [" + ajaxModuleAlias.getAlias() + "] has already been registered");
				} else {
					for (IAjaxApplication ajaxApplication : applicationMap.values()) {
						if (ajaxApplication.getAlias().equals(ajaxModuleAlias.getAlias())) {
							logger.error( "An alias of  [" + ajaxModuleAlias.getAlias() + "] has already been registered by an Ajax Application");
						}
					}
					// The alias servlet is given only the alias's id, not the alias entry itself.
					AjaxModuleAliasServlet ajaxModuleAliasServlet = new AjaxModuleAliasServlet(
							ajaxModuleAlias.getId()); 
					logger.info("Registering servlet for Ajax Module Alias [" + ajaxModuleAlias.getAlias() + ']' );
					frameworkContext.registerServlet(ajaxModuleAlias.getAlias(), ajaxModuleAliasServlet, null);
					ajaxModuleAliasMap.put(ajaxModuleAlias.getAlias(), ajaxModuleAlias);
					registrations[i++] = new AjaxModuleAliasRegistration(ajaxModuleAlias);				
				}
			}
			// Listeners get the caller's whole input array once, under the alias map lock.
			for (IAjaxModuleAliasListener listener : ajaxModuleAliasListenerList) {
				listener.ajaxModuleAliasesAdded(ajaxModuleAliases);
			}
		}
		return registrations;
	}	
	
	/*
     * @see IJazzAjaxFrameworkRegistry#findAjaxModule(String)
     */
	public IAjaxModule findAjaxModule(String id) {
		IAjaxModule ajaxModule = null;
		synchronized(ajaxModuleMap) {
			ajaxModule = ajaxModuleMap.get(id);
		}
		return ajaxModule;
	}	

	/*
     * @see IJazzAjaxFrameworkRegistry#findWebBundle(String)
     */
	public IWebBundle findWebBundle(String namespace) {
		IWebBundle webBundle = null;
		synchronized(webBundleMap) {
			webBundle = webBundleMap.get(namespace);
		}
		if (webBundle == null) {
			if (namespace.equals("org.dojotoolkit.dojo")) {
				webBundle = this.dojoWebBundle;
			} else if (namespace.equals("org.dojotoolkit.dijit")) {
				webBundle = this.dijitWebBundle;
			} else if (namespace.equals("org.dojotoolkit.dojox")) {
				webBundle = this.dojoxWebBundle;
			} else if (namespace.equals("org.dojotoolkit.doh")) {
				webBundle = this.dohWebBundle;
			}
		}
		return webBundle;
	}	

	/*
     * @see IJazzAjaxFrameworkRegistry#findAjaxApplication(String)
     */
	public IAjaxApplication findAjaxApplication(String id) {
		IAjaxApplication ajaxApplication = null;
		synchronized(applicationMap) {
			ajaxApplication = applicationMap.get(id);
		}
		return ajaxApplication;
	}
	
	/*
     * @see IJazzAjaxFrameworkRegistry#findAjaxApplicationPage(String)
     */
	public IAjaxApplicationPage findAjaxApplicationPage(String id) {
		IAjaxApplicationPage ajaxApplicationPage = null;
		synchronized(applicationPageMap) {
			ajaxApplicationPage = applicationPageMap.get(id);
		}
		return ajaxApplicationPage;
	}

	/*
     * @see IJazzAjaxFrameworkRegistry#findCSSBindingSet(String)
     */
	public ICSSBindingSet findCSSBindingSet(String id) {
		ICSSBindingSet cssBindingSet = null;
		synchronized(cssBindingSetMap) {
			cssBindingSet = cssBindingSetMap.get(id);
		}
		return cssBindingSet;
	}
	
	/*
     * @see IJazzAjaxFrameworkRegistry#findApplicationPagesBinding(String)
     */
	public IApplicationPagesBinding findApplicationPagesBinding(String id) {
		IApplicationPagesBinding applicationPagesBinding = null;
		synchronized(applicationPagesBindingMap) {
			applicationPagesBinding = applicationPagesBindingMap.get(id);
		}
		return applicationPagesBinding;
	}
	
	/*
     * @see IJazzAjaxFrameworkRegistry#findGlobalProperty(String)
     */
	public IGlobalProperty findGlobalProperty(String id) {
		IGlobalProperty globalProperty = null;
		synchronized(globalPropertyMap) {
			globalProperty = globalPropertyMap.get(id);
		}
		return globalProperty;
	}	

	/*
     * @see IJazzAjaxFrameworkRegistry#findAjaxModuleAlias(String)
     */
	public IAjaxModuleAlias findAjaxModuleAlias(String id) {
		IAjaxModuleAlias ajaxModuleAlias = null;
		synchronized(ajaxModuleAliasMap) {
			ajaxModuleAlias = ajaxModuleAliasMap.get(id);
		}
		return ajaxModuleAlias;
	}	
	
	/**
	 * Each getAll method returns a new list copied under the map lock, so callers can iterate it
	 * while registrations continue.
	 */
	public List<IAjaxModule> getAllAjaxModules() {
		List<IAjaxModule> list = null;
		synchronized(ajaxModuleMap) {
			list = new ArrayList<IAjaxModule>(ajaxModuleMap.values());
		}
		return list;
	}

	public List<IWebBundle> getAllWebBundles() {
		List<IWebBundle> list = null;
		synchronized(webBundleMap) {
			list = new ArrayList<IWebBundle>(webBundleMap.values());
		}
		return list;
	}

	public List<IAjaxApplication> getAllAjaxApplications() {
		List<IAjaxApplication> list = null;
		synchronized(applicationMap) {
			list = new ArrayList<IAjaxApplication>(applicationMap.values());
		}
		return list;
	}

	public List<IAjaxApplicationPage> getAllAjaxApplicationPages() {
		List<IAjaxApplicationPage> list = null;
		synchronized(applicationPageMap) {
			list = new ArrayList<IAjaxApplicationPage>(applicationPageMap.values());
		}
		return list;
	}

	public List<ICSSBindingSet> getAllCSSBindingSets() {
		List<ICSSBindingSet> list = null;
		synchronized(cssBindingSetMap) {
			list = new ArrayList<ICSSBindingSet>(cssBindingSetMap.values());
		}
		return list;
	}
	
	public List<IApplicationPagesBinding> getAllApplicationPagesBindings() {
		List<IApplicationPagesBinding> list = null;
		synchronized(applicationPagesBindingMap) {
			list = new ArrayList<IApplicationPagesBinding>(applicationPagesBindingMap.values());
		}
		return list;
	}
	
	public List<IGlobalProperty> getAllGlobalProperties() {
		List<IGlobalProperty> list = null;
		synchronized(globalPropertyMap) {
			list = new ArrayList<IGlobalProperty>(globalPropertyMap.values());
		}
		return list;
	}

	public List<IAjaxModuleAlias> getAllAjaxModuleAlias() {
		List<IAjaxModuleAlias> list = null;
		synchronized(ajaxModuleAliasMap) {
			list = new ArrayList<IAjaxModuleAlias>(ajaxModuleAliasMap.values());
		}
		return list;
	}
	
	/**
	 * Listener list accessors. The lists accept duplicates, so a listener added twice is notified
	 * twice, and remove drops one occurrence.
	 */
	protected void addWebBundleListener(IWebBundleListener listener) {
		webBundleListenerList.add(listener);
	}
	
	protected void removeWebBundleListener(IWebBundleListener listener) {
		webBundleListenerList.remove(listener);
	}

	protected void addAjaxModuleListener(IAjaxModuleListener listener) {
		ajaxModuleListenerList.add(listener);
	}
	
	protected void removeAjaxModuleListener(IAjaxModuleListener listener) {
		ajaxModuleListenerList.remove(listener);
	}

	protected void addAjaxApplicationListener(IAjaxApplicationListener listener) {
		ajaxApplicationListenerList.add(listener);
	}
	
	protected void removeAjaxApplicationListener(IAjaxApplicationListener listener) {
		ajaxApplicationListenerList.remove(listener);
	}

	protected void addAjaxApplicationPageListener(IAjaxApplicationPageListener listener) {
		ajaxApplicationPageListenerList.add(listener);
	}
	
	protected void removeAjaxApplicationPageListener(IAjaxApplicationPageListener listener) {
		ajaxApplicationPageListenerList.remove(listener);
	}

	protected void addCSSBindingSetListener(ICSSBindingSetListener listener) {
		cssBindingSetListenerList.add(listener);
	}

	protected void addIAjaxModuleAliasListener(IAjaxModuleAliasListener listener) {
		ajaxModuleAliasListenerList.add(listener);
	}

	protected void removeCSSBindingSetListener(ICSSBindingSetListener listener) {
		cssBindingSetListenerList.remove(listener);
	}

	protected void addApplicationPagesBindingListener(IApplicationPagesBindingListener listener) {
		applicationPagesBindingListenerList.add(listener);
	}

	protected void removeApplicationPagesBindingListener(IApplicationPagesBindingListener listener) {
		applicationPagesBindingListenerList.remove(listener);
	}

	protected void addGlobalPropertyListener(IGlobalPropertyListener listener) {
		globalPropertyListenerList.add(listener);
	}

	protected void removeGlobalPropertyListener(IGlobalPropertyListener listener) {
		globalPropertyListenerList.remove(listener);
	}

	protected void removeIAjaxModuleAliasListener(IAjaxModuleAliasListener listener) {
		ajaxModuleAliasListenerList.remove(listener);
	}
	/**
	 * Rebuilds the _js and _style aliases from the configured prefix and clears both fields, so a
	 * second call unregisters nothing.
	 */
	private void unregisterServlets() {
		if (this.javascriptServlet != null) {
			String javascriptServletAlias = jafConfiguration.getWebUIPrefixPath() + "_js";
			logger.info( "Unregistering js servlet [" + javascriptServletAlias + ']' );
			frameworkContext.unregisterServlet(javascriptServletAlias);
			this.javascriptServlet = null;
		}
		if (this.styleServlet != null) {
			String styleServletAlias = jafConfiguration.getWebUIPrefixPath() + "_style";
			logger.info( "Unregistering style servlet [" + styleServletAlias + ']' );
			frameworkContext.unregisterServlet(styleServletAlias);
			this.styleServlet = null;
		}
	}
}
