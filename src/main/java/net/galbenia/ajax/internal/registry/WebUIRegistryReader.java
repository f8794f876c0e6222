/*
 * Reads the framework's extension points from a private Eclipse extension registry, turns each
 * extension's configuration elements into model objects and registers them with the framework
 * registration service. The model objects are web bundles, application pages, applications, Ajax
 * modules, CSS binding sets, application/page bindings, global properties and module aliases.
 * start must run first: it installs this reader as a registry change listener and registers
 * everything already present, building web bundles before the other kinds. registryChanged then
 * applies later deltas, unregistering removed or changed entries and registering added ones, so
 * the eight per-kind maps of live registration handles stay current. Both paths run under one lock
 * and share monitoredExtensionPoints, which links each bundle-declared extension point to the
 * namespace of the web bundle whose extension point list must be rebuilt when that point changes.
 */
package net.galbenia.ajax.internal.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.IJazzAjaxFrameworkRegistration;
import net.galbenia.ajax.IJazzAjaxFrameworkRegistry;
import net.galbenia.ajax.JazzAjaxFrameworkException;
import net.galbenia.ajax.model.AjaxApplication;
import net.galbenia.ajax.model.AjaxApplicationPage;
import net.galbenia.ajax.model.AjaxModule;
import net.galbenia.ajax.model.AjaxModuleAlias;
import net.galbenia.ajax.model.ApplicationPagesBinding;
import net.galbenia.ajax.model.CSSBinding;
import net.galbenia.ajax.model.CSSBindingSet;
import net.galbenia.ajax.model.GlobalProperty;
import net.galbenia.ajax.model.IAjaxApplication;
import net.galbenia.ajax.model.IAjaxApplicationPage;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleAlias;
import net.galbenia.ajax.model.IApplicationPagesBinding;
import net.galbenia.ajax.model.ICSSBinding;
import net.galbenia.ajax.model.ICSSBindingSet;
import net.galbenia.ajax.model.IGlobalProperty;
import net.galbenia.ajax.model.IRegistration;
import net.galbenia.ajax.model.IWebBundle;
import net.galbenia.ajax.model.IWebBundleRegistration;
import net.galbenia.ajax.model.WebBundle;
import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.BundleContext;

/**
 * Registry change listener bound to its own extension registry, built in the constructor. Each
 * registration map holds the handle the framework returned, keyed by the identifier that is later
 * read back from a delta to unregister it.
 */
public class WebUIRegistryReader implements IRegistryChangeListener {
	
	private static Log logger = LogFactory.getLog(WebUIRegistryReader.class);

	/**
	 * Simple extension point ids. start joins them to the framework namespace prefix and a dot,
	 * while registryChanged passes the prefix and the simple id separately, so both forms must
	 * name the same points.
	 */
	private static final String WEB_BUNDLE_EXT_PT_ID = "webBundles"; //$NON-NLS-1$
	/**
	 * createWebBundle reads these names: a resource element's base-name sets the bundle's base
	 * path, and an alias element's value sets its alias.
	 */
	private static final String RESOURCE_ELEMENT_NAME = "resource"; //$NON-NLS-1$
	private static final String RESOURCE_ATTRIBUTE_NAME = "base-name"; //$NON-NLS-1$
	private static final String ALIAS_ELEMENT_NAME = "alias"; //$NON-NLS-1$
	private static final String ALIAS_ATTRIBUTE_NAME = "value"; //$NON-NLS-1$
	/**
	 * Element and attribute names read by the page, CSS binding set and module builders below.
	 * They are matched with exact, case-sensitive string equality against configuration element
	 * names.
	 */
	private static final String CFG_ELEMENT_NAME = "name"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_PAGE = "page"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_WIDGET = "widget"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_DEFAULT_ACTION = "defaultAction"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_ACTION = "action"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_APPLICATION_SCOPE = "applicationScope"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_RESOURCE_PATTERN = "resourcePattern"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_PATTERN = "pattern"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_CSS_BINDING_SET = "cssBindingSet"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_CSS_BINDING = "cssBinding"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_CSS_MODULE = "cssModule"; //$NON-NLS-1$
	private static final String CFG_ELEMENT_CSS_COMMON_MODULE = "cssCommonModule"; //$NON-NLS-1$
	private static final String APPLICATION_EXT_PT_ID = "applications";
	private static final String PAGE_EXT_PT_ID = "pages"; //$NON-NLS-1$
	private static final String AJAX_MODULES_EXT_PT_ID = "ajaxModules"; //$NON-NLS-1$
	private static final String CSS_BINDING_SET_EXT_PT_ID = "cssBindingSets"; //$NON-NLS-1$
	private static final String APP_PAGE_BINDING_EXT_PT_ID = "applicationPageBindings"; //$NON-NLS-1$
	private static final String GLOBAL_PROPERTIES_EXT_PT_ID = "globalProperties"; //$NON-NLS-1$
	private static final String AJAX_MODULE_ALIAS_EXT_PT_ID = "ajaxModuleAliases";	
	/**
	 * Attribute and child element names. APPLICATION is used as an element name by
	 * createApplication, createApplicationPagesBindings and getIds. ALIAS is an attribute both on
	 * application elements and on ajaxModuleAlias elements. CSS_MODULE_ELEMENT and
	 * CFG_ELEMENT_CSS_MODULE hold the same element name and are used by different builders.
	 */
	private static final String STATUS_HANDLER = "statusHandler"; //$NON-NLS-1$
	private static final String JSCLASS = "jsclass"; //$NON-NLS-1$
	private static final String WIDGET_CLASS = "widgetClass"; //$NON-NLS-1$
	private static final String ALIAS = "alias"; //$NON-NLS-1$
	private static final String APPLICATION = "application"; //$NON-NLS-1$
	private static final String ICON = "icon"; //$NON-NLS-1$
	private static final String ID = "id"; //$NON-NLS-1$
	private static final String URI = "uri"; //$NON-NLS-1$
	private static final String CSS_URI = "cssUri"; //$NON-NLS-1$
	private static final String AJAX_MODULE = "ajaxModule"; //$NON-NLS-1$
	private static final String INTERNAL_PATH_INFO = "internalPathInfo"; //$NON-NLS-1$
	private static final String HANDLER_ID = "handlerId"; //$NON-NLS-1$
	private static final String CSS_MODULE_ELEMENT = "cssModule"; //$NON-NLS-1$
	private static final String REQUIRED_PROPERTY_ELEMENT = "requiredProperty"; //$NON-NLS-1$
	private static final String PATH = "path"; //$NON-NLS-1$
	private static final String JSMODULE = "jsModule"; //$NON-NLS-1$
	private static final String DEFAULT = "default"; //$NON-NLS-1$
	private static final String GLOBAL_PROPERTY_ELEMENT = "globalProperty";//$NON-NLS-1$
	private static final String AJAX_MODULE_ALIAS_ELEMENT = "ajaxModuleAlias";//$NON-NLS-1$	

	/**
	 * Guards the registration maps and monitoredExtensionPoints. start and registryChanged both do
	 * all their processing inside it, so a change event cannot interleave with the initial load or
	 * with another event.
	 */
	private Object lock = new Object();
	/**
	 * Private registry created in the constructor. stop sets it to null after removing the
	 * listener, so nothing may read the registry after stop.
	 */
	private IExtensionRegistry registry = null;
	/**
	 * Set by start. Every register call goes through it, and the handles it returns are what the
	 * maps below store and later unregister.
	 */
	private IJazzAjaxFrameworkRegistration jazzAjaxFrameworkRegistration = null;
	/**
	 * Set by start. It is used only to find the web bundle for an extension's namespace before
	 * pages, applications, modules and CSS binding sets are built.
	 */
	private IJazzAjaxFrameworkRegistry jazzAjaxFrameworkRegistry = null;
	/**
	 * Keyed by web bundle namespace. lookupWebBundleBase also scans it to find a bundle's base
	 * path, so a bundle's page cssUri values can only be expanded once its handle is stored here.
	 */
	private Map<String, IWebBundleRegistration> webBundleRegistrations = null;
	/**
	 * Keyed by page id. On a change or removal delta, the ids are read back with getIds from the
	 * page elements' id attribute, which must match the id used here.
	 */
	private Map<String, IRegistration<IAjaxApplicationPage>> applicationPageRegistrations = null;
	/**
	 * Keyed by the application id, which createApplication takes from the extension's unique
	 * identifier. Removal deltas look up the same identifier.
	 */
	private Map<String, IRegistration<IAjaxApplication>> applicationRegistrations = null;
	/**
	 * Keyed by module id from each ajaxModule element.
	 */
	private Map<String, IRegistration<IAjaxModule>> ajaxModuleRegistrations = null;
	/**
	 * Keyed by CSS binding set id from each cssBindingSet element.
	 */
	private Map<String, IRegistration<ICSSBindingSet>> cssBindingSetRegistrations = null;
	/**
	 * Keyed by application id, so a second binding registered for the same application replaces
	 * the earlier handle in this map.
	 */
	private Map<String, IRegistration<IApplicationPagesBinding>> applicationPagesBindingRegistrations = null;
	/**
	 * Keyed by global property id.
	 */
	private Map<String, IRegistration<IGlobalProperty>> globalPropertyRegistrations = null;
	/**
	 * Keyed by alias value rather than id. Removal therefore reads the alias attribute through the
	 * three-argument getIds.
	 */
	private Map<String, IRegistration<IAjaxModuleAlias>> ajaxModuleAliasRegistrations = null;
	/**
	 * Full extension point id mapped to the namespace of the web bundle that declares it. It is
	 * filled by createWebBundle and by the refresh passes in registryChanged, and it is emptied
	 * for a bundle's points when that bundle is removed.
	 */
	private Map<String, String> monitoredExtensionPoints = new HashMap<String, String>(); // maps extension point to web bundle
	/**
	 * Web bundle extensions whose namespace exactly equals one of these names are skipped, both at
	 * start and for added deltas.
	 */
	private static final String webBundleIgnoreList[] = { "org.dojotoolkit.dijit", "org.dojotoolkit.dojox" }; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Strategy the private registry was created with. It is handed out unchanged by
	 * getRegistryStrategy.
	 */
	private ClientLocalizingRegistryStrategy registryStrategy = null;

	
	/**
	 * Creates the empty registration maps and a private extension registry. The same key object is
	 * given to the strategy and, as master token, to RegistryFactory.createRegistry, so the
	 * strategy holds the token of the registry it serves.
	 */
	public WebUIRegistryReader() {
		webBundleRegistrations = new HashMap<String, IWebBundleRegistration>();
		applicationPageRegistrations = new HashMap<String, IRegistration<IAjaxApplicationPage>>();
		applicationRegistrations = new HashMap<String, IRegistration<IAjaxApplication>>();
		ajaxModuleRegistrations = new HashMap<String, IRegistration<IAjaxModule>>();
		cssBindingSetRegistrations = new HashMap<String, IRegistration<ICSSBindingSet>>();
		applicationPagesBindingRegistrations = new HashMap<String, IRegistration<IApplicationPagesBinding>>();
		globalPropertyRegistrations = new HashMap<String, IRegistration<IGlobalProperty>>();
		ajaxModuleAliasRegistrations = new HashMap<String, IRegistration<IAjaxModuleAlias>>();
		Object key = new Object();
		registryStrategy = new ClientLocalizingRegistryStrategy(key);
		registry = RegistryFactory.createRegistry(registryStrategy, key, null);
	}
	
	public ClientLocalizingRegistryStrategy getRegistryStrategy() {
		return registryStrategy;
	}
	
	/**
	 * Registers every extension already in the registry; it must be called before change events
	 * are expected. Work is grouped by kind in a fixed order, and a failure within one kind is
	 * logged without stopping the kinds after it.
	 */
	public void start(BundleContext bundleContext, IJazzAjaxFrameworkRegistration jazzAjaxFrameworkRegistration, IJazzAjaxFrameworkRegistry jazzAjaxFrameworkRegistry) {
		this.jazzAjaxFrameworkRegistration = jazzAjaxFrameworkRegistration;
		this.jazzAjaxFrameworkRegistry = jazzAjaxFrameworkRegistry;
		// The listener is added inside the lock before the extensions are read. An event delivered
		// meanwhile blocks in registryChanged until this initial pass has finished.
		synchronized( lock ) {
			registry.addRegistryChangeListener(this);
			IExtension[] webBundleExtensions = null;
			IExtension[] pageExtensions = null;
			IExtension[] applicationExtensions = null;
			IExtension[] ajaxModuleExtensions = null;
			IExtension[] cssBindingExtensions = null;
			IExtension[] appPageBindingExtensions = null;
			IExtension[] globalPropertiesExtensions = null;
			IExtension[] ajaxModuleAliasExtensions = null;
			// Each point is looked up by its full id. A missing point leaves its array null, and
			// the matching block below is skipped entirely.
			IExtensionPoint point = registry.getExtensionPoint("net.galbenia.ajax." + WEB_BUNDLE_EXT_PT_ID); //$NON-NLS-1$
			if( point != null ) {
				webBundleExtensions = point.getExtensions();
			}
			point = registry.getExtensionPoint("net.galbenia.ajax." + PAGE_EXT_PT_ID); //$NON-NLS-1$
			if( point != null ) {
				pageExtensions = point.getExtensions();
			}
			point = registry.getExtensionPoint("net.galbenia.ajax." + APPLICATION_EXT_PT_ID); //$NON-NLS-1$
			if( point != null ) {
				applicationExtensions = point.getExtensions();
			}
			point = registry.getExtensionPoint("net.galbenia.ajax." + AJAX_MODULES_EXT_PT_ID); //$NON-NLS-1$
			if( point != null ) {
				ajaxModuleExtensions = point.getExtensions();
			}
			point = registry.getExtensionPoint("net.galbenia.ajax." + CSS_BINDING_SET_EXT_PT_ID); //$NON-NLS-1$
			if( point != null ) {
				cssBindingExtensions = point.getExtensions();
			}
			point = registry.getExtensionPoint("net.galbenia.ajax." + APP_PAGE_BINDING_EXT_PT_ID); //$NON-NLS-1$
			if( point != null ) {
				appPageBindingExtensions = point.getExtensions();
			}
			point = registry.getExtensionPoint("net.galbenia.ajax." + GLOBAL_PROPERTIES_EXT_PT_ID); //$NON-NLS-1$
			if( point != null ) {
				globalPropertiesExtensions = point.getExtensions();
			}
			point = registry.getExtensionPoint("net.galbenia.ajax." + AJAX_MODULE_ALIAS_EXT_PT_ID); //$NON-NLS-1$
			if( point != null ) {
				ajaxModuleAliasExtensions = point.getExtensions();
			}
			// Web bundles are built and registered before the other kinds. Pages, applications,
			// modules and CSS binding sets then call findWebBundle for their extension's
			// namespace.
			if( webBundleExtensions != null ) {
				List<IWebBundle> webBundleList = new ArrayList<IWebBundle>();
				for( IExtension extension: webBundleExtensions ) {
					// Namespace is compared against every entry of the ignore list; one match is
					// enough to skip the extension.
					boolean create = true;
					for( String webBundleIgnore: webBundleIgnoreList ) {
						if( extension.getNamespaceIdentifier().equals(webBundleIgnore) ) {
							create = false;
							break;
						}
					}
					if( create ) {
						// Besides returning the bundle, createWebBundle records its other
						// extension points in monitoredExtensionPoints.
						IWebBundle webUIModule = createWebBundle(extension, registry, monitoredExtensionPoints, webBundleRegistrations);
						webBundleList.add(webUIModule);
					}
				}
				// All bundles go to the framework in one call. If it throws, no handle is stored,
				// no cssUri is converted, and the error is only logged.
				if( webBundleList.size() > 0 ) {
					IWebBundle webBundles[] = new IWebBundle[webBundleList.size()];
					webBundles = webBundleList.toArray(webBundles);
					try {
						IWebBundleRegistration registrations[] = jazzAjaxFrameworkRegistration.registerWebBundles(webBundles);
						for( IWebBundleRegistration registration: registrations ) {
							webBundleRegistrations.put(registration.getType().getNamespace(), registration);
						}
						// some page CSSs may not have a real uri, so convert them
						for( IWebBundleRegistration registration: registrations ) {
							if( convertPageCSSUris(webBundleRegistrations, registration.getType().getExtensionPoints()) ) {
								registration.extensionPointsUpdated();
							}
						}
					} catch (JazzAjaxFrameworkException e) {
						logger.error("Error while registering Web Bundles", e); //$NON-NLS-1$
					}
				}
				
			}
			// Pages are registered one extension at a time, so a framework error for one extension
			// is logged and the remaining extensions are still processed.
			if( pageExtensions != null ) {
				for( IExtension extension: pageExtensions ) {
					IWebBundle webBundle = jazzAjaxFrameworkRegistry.findWebBundle(extension.getNamespaceIdentifier());
					IAjaxApplicationPage ajaxApplicationPages[] = createAjaxApplicationPages(extension, webBundle);
					try {
						IRegistration<IAjaxApplicationPage> registrations[] = jazzAjaxFrameworkRegistration.registerAjaxApplicationPages(ajaxApplicationPages);
						for( IRegistration<IAjaxApplicationPage> registration: registrations ) {
							applicationPageRegistrations.put(registration.getType().getId(), registration);
						}
					} catch (JazzAjaxFrameworkException e) {
						logger.error("Error while registering Ajax Application Pages", e); //$NON-NLS-1$
					}
				}
			}
			// Only a non-null registration is stored. It is keyed by the application's id, which
			// is the extension's unique identifier.
			if( applicationExtensions != null ) {
				for( IExtension extension: applicationExtensions ) {
					IWebBundle webBundle = jazzAjaxFrameworkRegistry.findWebBundle(extension.getNamespaceIdentifier());
					IAjaxApplication ajaxApplication = createApplication(extension, webBundle);
					try {
						IRegistration<IAjaxApplication> registration = jazzAjaxFrameworkRegistration.registerAjaxApplication(ajaxApplication);
						if( registration != null ) {
							applicationRegistrations.put(ajaxApplication.getId(), registration);
						}
					} catch (JazzAjaxFrameworkException e) {
						logger.error("Error while registering Ajax Applications", e); //$NON-NLS-1$
					}
				}
			}
			// Modules from all extensions are gathered into one list and registered in a single
			// call. With no module elements anywhere, the framework is not called at all.
			if( ajaxModuleExtensions != null ) {
				List<IAjaxModule> ajaxModuleList = new ArrayList<IAjaxModule>();
				for( IExtension extension: ajaxModuleExtensions ) {
					IWebBundle webBundle = jazzAjaxFrameworkRegistry.findWebBundle(extension.getNamespaceIdentifier());
					IAjaxModule ajaxModules[] = createAjaxModules(extension, webBundle);
					for( IAjaxModule ajaxModule: ajaxModules ) {
						ajaxModuleList.add(ajaxModule);
					}
				}
				if( ajaxModuleList.size() > 0 ) {
					try {
						IAjaxModule[] ajaxModules = new IAjaxModule[ajaxModuleList.size()];
						ajaxModules = ajaxModuleList.toArray(ajaxModules);
						IRegistration<IAjaxModule> registrations[] = jazzAjaxFrameworkRegistration.registerAjaxModules(ajaxModules);
						for( IRegistration<IAjaxModule> registration: registrations ) {
							ajaxModuleRegistrations.put(registration.getType().getId(), registration);
						}
					} catch (JazzAjaxFrameworkException e) {
						logger.error("Error while registering Ajax Modules", e); //$NON-NLS-1$
					}
				}
			}
			// CSS binding sets are gathered across extensions and registered together, the same
			// way as modules.
			if( cssBindingExtensions != null ) {
				List<ICSSBindingSet> cssBindingSetList = new ArrayList<ICSSBindingSet>();
				for( IExtension extension: cssBindingExtensions ) {
					IWebBundle webBundle = jazzAjaxFrameworkRegistry.findWebBundle(extension.getNamespaceIdentifier());
					ICSSBindingSet cssBindingSets[] = createCSSBindingSets(extension, webBundle);
					for( ICSSBindingSet cssBindingSet: cssBindingSets ) {
						cssBindingSetList.add(cssBindingSet);
					}
				}
				if( cssBindingSetList.size() > 0 ) {
					try {
						ICSSBindingSet[] cssBindingSets = new ICSSBindingSet[cssBindingSetList.size()];
						cssBindingSets = cssBindingSetList.toArray(cssBindingSets);
						IRegistration<ICSSBindingSet> registrations[] = jazzAjaxFrameworkRegistration.registerCSSBindingSets(cssBindingSets);
						for( IRegistration<ICSSBindingSet> registration: registrations ) {
							cssBindingSetRegistrations.put(registration.getType().getId(), registration);
						}
					} catch (JazzAjaxFrameworkException e) {
						logger.error("Error while registering CSS Binding Sets", e); //$NON-NLS-1$
					}
				}
			}
			// Bindings need no web bundle lookup. They are gathered across extensions and stored
			// by application id.
			if( appPageBindingExtensions != null ) {
				List<IApplicationPagesBinding> applicationPagesBindingList = new ArrayList<IApplicationPagesBinding>();
				for( IExtension extension: appPageBindingExtensions ) {
					IApplicationPagesBinding applicationPagesBindings[] = createApplicationPagesBindings(extension);
					for( IApplicationPagesBinding applicationPagesBinding: applicationPagesBindings ) {
						applicationPagesBindingList.add(applicationPagesBinding);
					}
				}
				if( applicationPagesBindingList.size() > 0 ) {
					try {
						IApplicationPagesBinding[] applicationPagesBindings = new IApplicationPagesBinding[applicationPagesBindingList.size()];
						applicationPagesBindings = applicationPagesBindingList.toArray(applicationPagesBindings);
						IRegistration<IApplicationPagesBinding>[] registrations = jazzAjaxFrameworkRegistration.registerApplicationPagesBindings(applicationPagesBindings);
						for( IRegistration<IApplicationPagesBinding> registration: registrations ) {
							applicationPagesBindingRegistrations.put(registration.getType().getApplicationId(), registration);
						}
					} catch (JazzAjaxFrameworkException e) {
						logger.error("Error while registering Application/Page Bindings", e); //$NON-NLS-1$
					}
				}
			}
			// Global properties are registered per extension; an extension with no valid property
			// elements passes an empty array.
			if( globalPropertiesExtensions != null ) {
				for( IExtension extension: globalPropertiesExtensions ) {
					IGlobalProperty globalProperties[] = createGlobalProperties(extension);
					try {
						IRegistration<IGlobalProperty> registrations[] = jazzAjaxFrameworkRegistration.registerGlobalProperties(globalProperties);
						for( IRegistration<IGlobalProperty> registration: registrations ) {
							globalPropertyRegistrations.put(registration.getType().getId(), registration);
						}
					} catch (JazzAjaxFrameworkException e) {
						logger.error("Error while registering Ajax Application Pages", e); //$NON-NLS-1$
					}
				}
			}
			// Aliases are registered per extension and stored by alias string.
			if( ajaxModuleAliasExtensions != null ) {
				for( IExtension extension: ajaxModuleAliasExtensions ) {
					IAjaxModuleAlias ajaxModuleAliases[] = createAjaxModuleAliases(extension);
					try {
						IRegistration<IAjaxModuleAlias> registrations[] = jazzAjaxFrameworkRegistration.registerAjaxModuleAliases(ajaxModuleAliases);
						for( IRegistration<IAjaxModuleAlias> registration: registrations ) {
							ajaxModuleAliasRegistrations.put(registration.getType().getAlias(), registration);
						}
					} catch (JazzAjaxFrameworkException e) {
						logger.error("Error while registering Ajax Application Pages", e); //$NON-NLS-1$
					}
				}
			}
		}
	}
	
	/**
	 * Detaches this reader and drops the registry reference. The registrations already made are
	 * not unregistered here and stay with the framework.
	 */
	public void stop() {
		registry.removeRegistryChangeListener(this);
		registry = null;
	}
	
	/**
	 * Reads all deltas of the event, plus those of each framework extension point, before taking
	 * the lock. It then handles web bundles first, refreshes the registered bundles when any
	 * bundle delta occurred, processes each other kind, and finally refreshes any bundle whose
	 * monitored extension point saw a delta. Any Throwable is caught and logged, so one bad
	 * contribution stops the rest of the event but does not propagate to the registry.
	 */
	public void registryChanged(IRegistryChangeEvent event) {
		IExtensionDelta deltas[] = event.getExtensionDeltas();
		IExtensionDelta webuiBundleDeltas[] = event.getExtensionDeltas("net.galbenia.ajax", WEB_BUNDLE_EXT_PT_ID); //$NON-NLS-1$
		IExtensionDelta pageDeltas[] = event.getExtensionDeltas("net.galbenia.ajax", PAGE_EXT_PT_ID); //$NON-NLS-1$
		IExtensionDelta applicationDeltas[] = event.getExtensionDeltas("net.galbenia.ajax", APPLICATION_EXT_PT_ID); //$NON-NLS-1$
		IExtensionDelta ajaxModuleExtensionDeltas[] = event.getExtensionDeltas("net.galbenia.ajax", AJAX_MODULES_EXT_PT_ID); //$NON-NLS-1$
		IExtensionDelta cssBindingSetExtensionDeltas[] = event.getExtensionDeltas("net.galbenia.ajax", CSS_BINDING_SET_EXT_PT_ID); //$NON-NLS-1$
		IExtensionDelta applicationPagesBindingExtensionDeltas[] = event.getExtensionDeltas("net.galbenia.ajax", APP_PAGE_BINDING_EXT_PT_ID); //$NON-NLS-1$
		IExtensionDelta globalPropertiesExtensionDeltas[] = event.getExtensionDeltas("net.galbenia.ajax", GLOBAL_PROPERTIES_EXT_PT_ID); //$NON-NLS-1$
		IExtensionDelta ajaxModuleAliasExtensionDeltas[] = event.getExtensionDeltas("net.galbenia.ajax", AJAX_MODULE_ALIAS_EXT_PT_ID); //$NON-NLS-1$
		synchronized( lock ) {
			try {
				List<IWebBundle> webBundlesAddedList = new ArrayList<IWebBundle>();
				boolean updateExistingWebBundles = false;
				// A delta that is not ADDED is treated as a removal. The bundle's handle is
				// removed by namespace and unregistered, and its extension point ids leave
				// monitoredExtensionPoints.
				for( IExtensionDelta delta: webuiBundleDeltas ) {
					if( delta.getKind() == IExtensionDelta.ADDED ) {
						boolean create = true;
						for( String webBundleIgnore: webBundleIgnoreList ) {
							if( delta.getExtension().getNamespaceIdentifier().equals(webBundleIgnore) ) {
								create = false;
								break;
							}
						}
						if( create ) {
							IWebBundle webBundle = createWebBundle(delta.getExtension(), registry, monitoredExtensionPoints, webBundleRegistrations);
							webBundlesAddedList.add(webBundle);
							logger.debug(new StringBuilder("Adding WebUI module [").append(webBundle.getNamespace()).append(']').toString()); //$NON-NLS-1$
						}
					} else {
						String namespace = delta.getExtension().getNamespaceIdentifier();
						IRegistration<IWebBundle> registration = webBundleRegistrations.remove(namespace);
						if( registration != null ) {
							registration.unregister();
						}
						// The bundle's extension points are read again by namespace to learn which
						// monitored ids to drop.
						List<Map<String, Object>> extensionPoints = JAFExtensionRegistryUtil.getWebBundleExtensionPoints(registry, delta.getExtension().getNamespaceIdentifier());
						for( Map<String, Object> extensionPoint: extensionPoints ) {
							String extensionPointId = (String) extensionPoint.get("uniqueIdentifier"); //$NON-NLS-1$
							monitoredExtensionPoints.remove(extensionPointId);
						}
						logger.debug(new StringBuilder("Removing WebUI module [").append(namespace).append(']').toString()); //$NON-NLS-1$
					}
					// Set for every web bundle delta, including one for an ignored namespace, so
					// the refresh below runs whenever any bundle delta arrived.
					updateExistingWebBundles = true;
				}
				// Newly added bundles are registered together. Here any Exception is caught, not
				// only the framework exception caught in start.
				IWebBundle webBundlesAdded[] = new IWebBundle[webBundlesAddedList.size()];
				webBundlesAdded = webBundlesAddedList.toArray(webBundlesAdded);
				if( webBundlesAdded.length > 0 ) {
					try {
						IWebBundleRegistration registrations[] = jazzAjaxFrameworkRegistration.registerWebBundles(webBundlesAdded);
						for( IWebBundleRegistration registration: registrations ) {
							webBundleRegistrations.put(registration.getType().getNamespace(), registration);
						}
					} catch (Exception e) {
						logger.error("Error while registering Web Bundles", e); //$NON-NLS-1$
					}
				}
				// Every registered bundle, including those just added, re-reads its extension
				// points and gets its page cssUri values expanded. Its monitored ids are re-added
				// except the three handled directly, and its registration is told the extension
				// point list changed.
				if( updateExistingWebBundles ) {
					for( IWebBundleRegistration registration: webBundleRegistrations.values() ) {
						List<Map<String, Object>> extensionPoints = JAFExtensionRegistryUtil.getWebBundleExtensionPoints(registry, registration.getType().getNamespace());
						// some page CSSs may not have a real uri, so convert them
						convertPageCSSUris(webBundleRegistrations, extensionPoints);
						for( Map<String, Object> extensionPoint: extensionPoints ) {
							String extensionPointId = (String) extensionPoint.get("uniqueIdentifier"); //$NON-NLS-1$
							// Applications, Ajax modules and pages have their own delta loops
							// below, so they are never added to the monitored map.
							if( !(extensionPointId.equals("net.galbenia.ajax." + APPLICATION_EXT_PT_ID)) && //$NON-NLS-1$
								!(extensionPointId.equals("net.galbenia.ajax." + AJAX_MODULES_EXT_PT_ID)) && //$NON-NLS-1$
								!(extensionPointId.equals("net.galbenia.ajax." + PAGE_EXT_PT_ID)) ) { //$NON-NLS-1$
								monitoredExtensionPoints.put(extensionPointId, registration.getType().getNamespace());
							}
						}
						registration.getType().setExtensionPoints(extensionPoints);
						registration.extensionPointsUpdated();
					}
				}
				// Removed and changed deltas both unregister every page id that the extension
				// declares. Only an ADDED delta builds and registers pages again.
				for( IExtensionDelta delta: pageDeltas ) {
					if( delta.getKind() != IExtensionDelta.ADDED ) {
						// Make sure there is an unregister for modifies 
						String ids[] = getIds(delta.getExtension(), CFG_ELEMENT_PAGE);
						for( String id: ids ) {
							IRegistration<IAjaxApplicationPage> registration = applicationPageRegistrations.remove(id);
							if( registration != null ) {
								registration.unregister();
							}
						}
					} else {
						// Make sure there is a registration for addeds 
						IWebBundle webBundle = jazzAjaxFrameworkRegistry.findWebBundle(delta.getExtension().getNamespaceIdentifier());
						IAjaxApplicationPage ajaxApplicationPages[] = createAjaxApplicationPages(delta.getExtension(), webBundle);
						try {
							IRegistration<IAjaxApplicationPage> registrations[] = jazzAjaxFrameworkRegistration.registerAjaxApplicationPages(ajaxApplicationPages);
							for( IRegistration<IAjaxApplicationPage> registration: registrations ) {
								applicationPageRegistrations.put(registration.getType().getId(), registration);
							}
						} catch (Exception e) {
							logger.error("Error while registering Ajax Application Pages", e); //$NON-NLS-1$
						}
					}
				}
				// On removal, the extension's unique identifier is used as the key; it is the same
				// value createApplication gave the application as its id. Unlike start, building
				// the application here is inside the try.
				for( IExtensionDelta delta: applicationDeltas ) {
					if( delta.getKind() == IExtensionDelta.ADDED ) {
						IWebBundle webBundle = jazzAjaxFrameworkRegistry.findWebBundle(delta.getExtension().getNamespaceIdentifier());
						try {
							IAjaxApplication ajaxApplication = createApplication(delta.getExtension(), webBundle);
							IRegistration<IAjaxApplication> registration = jazzAjaxFrameworkRegistration.registerAjaxApplication(ajaxApplication);
							if( registration != null ) {
								applicationRegistrations.put(ajaxApplication.getId(), registration);
							}
						} catch (Exception e) {
							logger.error("Error while registering Ajax Applications", e); //$NON-NLS-1$
						}
					} else {
						String id = delta.getExtension().getUniqueIdentifier();
						IRegistration<IAjaxApplication> registration = applicationRegistrations.remove(id);
						if( registration != null ) {
							registration.unregister();
						}
					}
				}
				// Ids are read from the id attribute of each ajaxModule element, matching the key
				// used when the modules were registered.
				for( IExtensionDelta delta: ajaxModuleExtensionDeltas ) {
					if( delta.getKind() != IExtensionDelta.ADDED ) {
						// Make sure there is an unregister for modifies 
						String ids[] = getIds(delta.getExtension(), AJAX_MODULE);
						for( String id: ids ) {
							IRegistration<IAjaxModule> registration = ajaxModuleRegistrations.remove(id);
							if( registration != null ) {
								registration.unregister();
							}
						}
					} else {
						IWebBundle webBundle = jazzAjaxFrameworkRegistry.findWebBundle(delta.getExtension().getNamespaceIdentifier());
						IAjaxModule ajaxModules[] = createAjaxModules(delta.getExtension(), webBundle);
						try {
							IRegistration<IAjaxModule> registrations[] = jazzAjaxFrameworkRegistration.registerAjaxModules(ajaxModules);
							for( IRegistration<IAjaxModule> registration: registrations ) {
								ajaxModuleRegistrations.put(registration.getType().getId(), registration);
							}
						} catch (Exception e) {
							logger.error("Error while registering Ajax Modules", e); //$NON-NLS-1$
						}
					}
				}
				// Ids are read from the id attribute of each cssBindingSet element, matching the
				// map key.
				for( IExtensionDelta delta: cssBindingSetExtensionDeltas ) {
					if( delta.getKind() != IExtensionDelta.ADDED ) {
						// Make sure there is an unregister for modifies 
						String ids[] = getIds(delta.getExtension(), CFG_ELEMENT_CSS_BINDING_SET);
						for( String id: ids ) {
							IRegistration<ICSSBindingSet> registration = cssBindingSetRegistrations.remove(id);
							if( registration != null ) {
								registration.unregister();
							}
						}
					} else {
						IWebBundle webBundle = jazzAjaxFrameworkRegistry.findWebBundle(delta.getExtension().getNamespaceIdentifier());
						ICSSBindingSet cssBindingSets[] = createCSSBindingSets(delta.getExtension(), webBundle);
						try {
							IRegistration<ICSSBindingSet> registrations[] = jazzAjaxFrameworkRegistration.registerCSSBindingSets(cssBindingSets);
							for( IRegistration<ICSSBindingSet> registration: registrations ) {
								cssBindingSetRegistrations.put(registration.getType().getId(), registration);
							}
						} catch (JazzAjaxFrameworkException e) {
							logger.error("Error while registering CSS Binding Sets", e); //$NON-NLS-1$
						}
					}
				}
				// getIds reads the id attribute of each application element, which is the
				// application id used as this map's key at registration.
				for( IExtensionDelta delta: applicationPagesBindingExtensionDeltas ) {
					if( delta.getKind() != IExtensionDelta.ADDED ) {
						// Make sure there is an unregister for modifies 
						String ids[] = getIds(delta.getExtension(), APPLICATION);
						for( String id: ids ) {
							IRegistration<IApplicationPagesBinding> registration = applicationPagesBindingRegistrations.remove(id);
							if( registration != null ) {
								registration.unregister();
							}
						}
					} else {
						IApplicationPagesBinding applicationPagesBindings[] = createApplicationPagesBindings(delta.getExtension());
						try {
							IRegistration<IApplicationPagesBinding>[] registrations = jazzAjaxFrameworkRegistration.registerApplicationPagesBindings(applicationPagesBindings);
							for( IRegistration<IApplicationPagesBinding> registration: registrations ) {
								applicationPagesBindingRegistrations.put(registration.getType().getApplicationId(), registration);
							}
						} catch (JazzAjaxFrameworkException e) {
							logger.error("Error while registering Application/Page Bindings", e); //$NON-NLS-1$
						}
					}
				}
				// Ids are read from each globalProperty element's id attribute.
				for( IExtensionDelta delta: globalPropertiesExtensionDeltas ) {
					if( delta.getKind() != IExtensionDelta.ADDED ) {
						// Make sure there is an unregister for modifies 
						String ids[] = getIds(delta.getExtension(), GLOBAL_PROPERTY_ELEMENT);
						for( String id: ids ) {
							IRegistration<IGlobalProperty> registration = globalPropertyRegistrations.remove(id);
							if( registration != null ) {
								registration.unregister();
							}
						}
					} else {
						IGlobalProperty globalProperties[] = createGlobalProperties(delta.getExtension());
						try {
							IRegistration<IGlobalProperty> registrations[] = jazzAjaxFrameworkRegistration.registerGlobalProperties(globalProperties);
							for( IRegistration<IGlobalProperty> registration: registrations ) {
								globalPropertyRegistrations.put(registration.getType().getId(), registration);
							}
						} catch (JazzAjaxFrameworkException e) {
							logger.error("Error while registering Ajax Application Pages", e); //$NON-NLS-1$
						}
					}
				}
				// Removal reads the alias attribute rather than id, because this map is keyed by
				// alias.
				for( IExtensionDelta delta: ajaxModuleAliasExtensionDeltas ) {
					if( delta.getKind() != IExtensionDelta.ADDED ) {
						// Make sure there is an unregister for modifies 
						String ids[] = getIds(delta.getExtension(), AJAX_MODULE_ALIAS_ELEMENT, ALIAS);
						for( String id: ids ) {
							IRegistration<IAjaxModuleAlias> registration = ajaxModuleAliasRegistrations.remove(id);
							if( registration != null ) {
								registration.unregister();
							}
						}
					} else {
						IAjaxModuleAlias ajaxModuleAliases[] = createAjaxModuleAliases(delta.getExtension());
						try {
							IRegistration<IAjaxModuleAlias> registrations[] = jazzAjaxFrameworkRegistration.registerAjaxModuleAliases(ajaxModuleAliases);
							for( IRegistration<IAjaxModuleAlias> registration: registrations ) {
								ajaxModuleAliasRegistrations.put(registration.getType().getAlias(), registration);
							}
						} catch (JazzAjaxFrameworkException e) {
							logger.error("Error while registering Ajax Application Pages", e); //$NON-NLS-1$
						}
					}
				}
				// Every delta of the event is checked, whatever its extension point. When the
				// point is one a bundle declared, that bundle's extension point list is rebuilt
				// and pushed to its registration, like the refresh above. A bundle whose monitored
				// points get several deltas in one event is refreshed once per delta.
				for( int i = 0; i < deltas.length; i++ ) {
					IExtensionDelta delta = deltas[i];
					if( monitoredExtensionPoints.containsKey(delta.getExtensionPoint().getUniqueIdentifier()) ) {
						String namespace = monitoredExtensionPoints.get(delta.getExtensionPoint().getUniqueIdentifier());
						IWebBundleRegistration registration = webBundleRegistrations.get(namespace);
						List<Map<String, Object>> extensionPoints = JAFExtensionRegistryUtil.getWebBundleExtensionPoints(registry, registration.getType().getNamespace());
						// some page CSSs may not have a real uri, so convert them
						convertPageCSSUris(webBundleRegistrations, extensionPoints);
						for( Map<String, Object> extensionPoint: extensionPoints ) {
							// the application, page and ajax module
							// extensions are monitored directly and are
							// not added to the monitored extension point list.
							String extensionPointId = (String) extensionPoint.get("uniqueIdentifier"); //$NON-NLS-1$
							if( !(extensionPointId.equals("net.galbenia.ajax." + APPLICATION_EXT_PT_ID)) && //$NON-NLS-1$
								!(extensionPointId.equals("net.galbenia.ajax." + AJAX_MODULES_EXT_PT_ID)) && //$NON-NLS-1$
								!(extensionPointId.equals("net.galbenia.ajax." + PAGE_EXT_PT_ID)) ) { //$NON-NLS-1$
								monitoredExtensionPoints.put(extensionPointId, registration.getType().getNamespace());
							}
						}
						registration.getType().setExtensionPoints(extensionPoints);
						registration.extensionPointsUpdated();
					}
				}
			} catch( Throwable t ) {
				logger.error("Error while processing registryChanged event", t); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Builds a web bundle for one extension. base defaults to /resources and alias to the
	 * extension's namespace; resource or alias elements override them, and if several appear, the
	 * last non-null attribute wins. Example: namespace a.b with a resource element whose base-name
	 * is /web and no alias element gives alias a.b and base /web. As a side effect, every
	 * extension point the bundle declares, except applications, pages and ajaxModules, is mapped
	 * to this namespace in monitoredExtensionPoints.
	 */
	private static IWebBundle createWebBundle(IExtension extension, IExtensionRegistry registry, Map<String, String> monitoredExtensionPoints, Map<String, IWebBundleRegistration> webBundleRegistrations) {
		IConfigurationElement configurationElements[] = extension.getConfigurationElements();
		String base = "/resources"; //$NON-NLS-1$ // default
		String alias = null;
		for( int i = 0; i < configurationElements.length; i++ ) {
			if( configurationElements[i].getName().equals(RESOURCE_ELEMENT_NAME) ) {
				String baseName = configurationElements[i].getAttribute(RESOURCE_ATTRIBUTE_NAME);
				if( baseName != null ) {
					base = baseName;
				}
			} else if( configurationElements[i].getName().equals(ALIAS_ELEMENT_NAME) ) {
				String value = configurationElements[i].getAttribute(ALIAS_ATTRIBUTE_NAME);
				if( value != null ) {
					alias = value;
				}
			}
		}
		if( alias == null ) {
			alias = extension.getNamespaceIdentifier(); 
		}
		// Each extension point is a map whose uniqueIdentifier entry holds the full id. The same
		// list object is stored in the bundle, which is why convertPageCSSUris can later edit it
		// in place.
		List<Map<String, Object>> extensionPoints = JAFExtensionRegistryUtil.getWebBundleExtensionPoints(registry, extension.getNamespaceIdentifier()); 
		for( Map<String, Object> extensionPoint: extensionPoints ) {
			// the application, page and ajax module
			// extensions are monitored directly and are
			// not added to the monitored extension point list.
			String extensionPointId = (String) extensionPoint.get("uniqueIdentifier"); //$NON-NLS-1$
			if( !(extensionPointId.equals("net.galbenia.ajax." + APPLICATION_EXT_PT_ID)) && //$NON-NLS-1$
				!(extensionPointId.equals("net.galbenia.ajax." + AJAX_MODULES_EXT_PT_ID)) && //$NON-NLS-1$
				!(extensionPointId.equals("net.galbenia.ajax." + PAGE_EXT_PT_ID)) ) { //$NON-NLS-1$
				monitoredExtensionPoints.put(extensionPointId, extension.getNamespaceIdentifier());
			}
		}
		IWebBundle webBundle = new WebBundle(extension.getNamespaceIdentifier(), alias, base, extensionPoints);
		return webBundle;
	}

	
	/**
	 * Returns an application built from the first application element. It returns null when there
	 * is no such element, when jsclass, alias or the extension id is missing, or when the status
	 * handler cannot be created. The loop stops after the first application element in every case.
	 * The id comes from the extension's unique identifier, not from an attribute.
	 */
	private static IAjaxApplication createApplication(IExtension extension, IWebBundle webBundle) {
		IAjaxApplication ajaxApplication = null;
		String id = extension.getUniqueIdentifier();
		
		IConfigurationElement[] configElements = extension.getConfigurationElements();
		for (int j = 0; j < configElements.length; j++) {
			if (configElements[j].getName().equals(APPLICATION)) {
				String alias = configElements[j].getAttribute(ALIAS);
				String jsclass = configElements[j].getAttribute(JSCLASS);
				String iconPath = configElements[j].getAttribute(ICON);
				// The icon path is joined to the bundle alias with no separator added. For
				// example, alias app and icon /img/a.png give app/img/a.png.
				if (iconPath != null) {
					iconPath = webBundle.getAlias() + iconPath;
				}
				String cssUri = null;
				// cssUri becomes slash, namespace, base and the attribute value. For example,
				// namespace a.b, base /resources and cssUri /app.css give /a.b/resources/app.css.
				if( configElements[j].getAttribute(CSS_URI) != null ) {
					cssUri = new StringBuilder("/").append(webBundle.getNamespace()).append(webBundle.getBase()).append(configElements[j].getAttribute(CSS_URI)).toString(); //$NON-NLS-1$
				}
				
				//Validate the app element
				if(jsclass == null || alias == null || id == null){
					logger.error("Error registering WebUI Application. " +
							"Invalid extension point missing required attributes " +
							"(jsclass, alias, id)");
					break;
				}
				
				try {
					
					IResourceLoaderStatusHandler statusHandler = null;
					// The statusHandler attribute names a class that the platform instantiates
					// through createExecutableExtension. A CoreException from that call is logged
					// and leaves the result null.
					if (configElements[j].getAttribute(STATUS_HANDLER) != null) {
						statusHandler = (IResourceLoaderStatusHandler) configElements[j].createExecutableExtension(STATUS_HANDLER);
					}
					ajaxApplication = new AjaxApplication(id, alias, jsclass, iconPath, statusHandler, cssUri);
					
				} catch (CoreException e) {
					logger.error(new StringBuilder("Failed to start application for alias [" ).append(alias).append(']').toString(), e);
				}
				break;
			}
		}
		return ajaxApplication;
	}
	
	/**
	 * Builds one module per ajaxModule element. A missing internalPathInfo becomes the empty
	 * string. cssModule children have their uri expanded to slash, namespace, base and uri, as
	 * cssUri is for applications. requiredProperty children contribute their id attribute, null
	 * included. The result is an empty array, not null, when there are no module elements.
	 */
	private static IAjaxModule[] createAjaxModules(IExtension extension, IWebBundle webBundle) {
		IAjaxModule ajaxModules[] = null;
		List<IAjaxModule> ajaxModuleList = new ArrayList<IAjaxModule>();
		IConfigurationElement configElements[] = extension.getConfigurationElements();
		for( IConfigurationElement configElement: configElements ) {
			if( configElement.getName().equals(AJAX_MODULE) ) {
				String id = configElement.getAttribute(ID);
				String internalPathInfo = configElement.getAttribute(INTERNAL_PATH_INFO) == null ? "" : configElement.getAttribute(INTERNAL_PATH_INFO); //$NON-NLS-1$
				String widgetClass = configElement.getAttribute(WIDGET_CLASS);
				String handlerId = configElement.getAttribute(HANDLER_ID);
				List<String> cssModuleURIList = new ArrayList<String>();
				IConfigurationElement cssModuleElements[] = configElement.getChildren(CSS_MODULE_ELEMENT);
				for( IConfigurationElement childConfigElement: cssModuleElements ) {
					String cssModuleURI = new StringBuilder("/").append(webBundle.getNamespace()).append(webBundle.getBase()).append(childConfigElement.getAttribute(URI)).toString(); //$NON-NLS-1$
					cssModuleURIList.add(cssModuleURI);
				}
				String cssModuleURIs[] = new String[cssModuleURIList.size()];
				cssModuleURIs = cssModuleURIList.toArray(cssModuleURIs);
				List<String> requiredPropertyIdList = new ArrayList<String>();
				IConfigurationElement requiredPropertyElements[] = configElement.getChildren(REQUIRED_PROPERTY_ELEMENT);
				for( IConfigurationElement childConfigElement: requiredPropertyElements ) {
					requiredPropertyIdList.add(childConfigElement.getAttribute(ID));
				}
				String requiredPropertyIds[] = new String[requiredPropertyIdList.size()];
				requiredPropertyIds = requiredPropertyIdList.toArray(requiredPropertyIds);
				ajaxModuleList.add(new AjaxModule(id, internalPathInfo, widgetClass, handlerId, cssModuleURIs, requiredPropertyIds));
			}
		}
		ajaxModules  = new IAjaxModule[ajaxModuleList.size()];
		ajaxModules = ajaxModuleList.toArray(ajaxModules );
		return ajaxModules;
	}
	
	/**
	 * Builds one page per page element. action and applicationScope children contribute their id
	 * attribute, and resourcePattern children their pattern attribute, each kept in document
	 * order. cssUri is expanded to slash, namespace, base and value only when present, otherwise
	 * it stays null. An extension with no page elements yields an empty array.
	 */
	private static IAjaxApplicationPage[] createAjaxApplicationPages(IExtension extension, IWebBundle webBundle) {
		IAjaxApplicationPage ajaxApplicationPages[] = null;
		List<IAjaxApplicationPage> ajaxApplicationPageList = new ArrayList<IAjaxApplicationPage>();
		IConfigurationElement configElements[] = extension.getConfigurationElements();
		for( IConfigurationElement configElement: configElements ) {
			if( configElement.getName().equals(CFG_ELEMENT_PAGE) ) {
				String id = configElement.getAttribute(ID);
				String name = configElement.getAttribute(CFG_ELEMENT_NAME);
				String widget = configElement.getAttribute(CFG_ELEMENT_WIDGET);
				String defaultAction = configElement.getAttribute(CFG_ELEMENT_DEFAULT_ACTION);
				List<String> actionList = new ArrayList<String>();
				IConfigurationElement actionElements[] = configElement.getChildren(CFG_ELEMENT_ACTION);
				for( IConfigurationElement childConfigElement: actionElements ) {
					actionList.add(childConfigElement.getAttribute(ID));
				}
				List<String> applicationScopeList = new ArrayList<String>();
				IConfigurationElement applicationScopeElements[] = configElement.getChildren(CFG_ELEMENT_APPLICATION_SCOPE);
				for( IConfigurationElement childConfigElement: applicationScopeElements ) {
					applicationScopeList.add(childConfigElement.getAttribute(ID));
				}
				List<String> resourcePatternList = new ArrayList<String>();
				IConfigurationElement resourcePatternScopeElements[] = configElement.getChildren(CFG_ELEMENT_RESOURCE_PATTERN);
				for( IConfigurationElement childConfigElement: resourcePatternScopeElements ) {
					resourcePatternList.add(childConfigElement.getAttribute(CFG_ELEMENT_PATTERN));
				}
				String actions[] = new String[actionList.size()];
				actions = actionList.toArray(actions);
				String applicationScopes[] = new String[applicationScopeList.size()];
				applicationScopes = applicationScopeList.toArray(applicationScopes);
				String resourcePatterns[] = new String[resourcePatternList.size()];
				resourcePatterns = resourcePatternList.toArray(resourcePatterns);
				String cssUri = null;
				if( configElement.getAttribute(CSS_URI) != null ) {
					cssUri = new StringBuilder("/").append(webBundle.getNamespace()).append(webBundle.getBase()).append(configElement.getAttribute(CSS_URI)).toString(); //$NON-NLS-1$
				}
				// The constructor takes widget before name, and resourcePatterns before
				// applicationScopes, which is not the order they were read in above.
				ajaxApplicationPageList.add(new AjaxApplicationPage(id, widget, name, defaultAction, actions, resourcePatterns, applicationScopes, cssUri));
			}
		}
		ajaxApplicationPages  = new IAjaxApplicationPage[ajaxApplicationPageList.size()];
		ajaxApplicationPages = ajaxApplicationPageList.toArray(ajaxApplicationPages );
		return ajaxApplicationPages;
	}
	
	/**
	 * Builds one set per cssBindingSet element. commonCSSModules stays null rather than empty when
	 * there is no cssCommonModule child, while the bindings array and each binding's module path
	 * array are always arrays, possibly empty. Path values are passed as written, without the
	 * namespace and base expansion used for cssUri. Each set records the bundle's namespace.
	 */
	private static ICSSBindingSet[] createCSSBindingSets(IExtension extension, IWebBundle webBundle) {
		ICSSBindingSet cssBindingSets[] = null;
		List<ICSSBindingSet> cssBindingSetList = new ArrayList<ICSSBindingSet>();
		IConfigurationElement configElements[] = extension.getConfigurationElements();
		for( IConfigurationElement configElement: configElements ) {
			if( configElement.getName().equals(CFG_ELEMENT_CSS_BINDING_SET) ) {
				String id = configElement.getAttribute(ID);
				String path = configElement.getAttribute(PATH);
				List<String> commonCSSModuleList = new ArrayList<String>();
				IConfigurationElement commonCSSModuleElements[] = configElement.getChildren(CFG_ELEMENT_CSS_COMMON_MODULE);
				for( IConfigurationElement childConfigElement: commonCSSModuleElements ) {
					commonCSSModuleList.add(childConfigElement.getAttribute(PATH));
				}
				String commonCSSModules[] = null;
				if( commonCSSModuleList.size() > 0 ) {
					commonCSSModules = new String[commonCSSModuleList.size()];
					commonCSSModules = commonCSSModuleList.toArray(commonCSSModules);
				}
				List<ICSSBinding> cssBindingList = new ArrayList<ICSSBinding>();
				IConfigurationElement cssBindingElements[] = configElement.getChildren(CFG_ELEMENT_CSS_BINDING);
				for( IConfigurationElement childConfigElement: cssBindingElements ) {
					String jsModule = childConfigElement.getAttribute(JSMODULE);
					List<String> cssModulePathList = new ArrayList<String>();
					IConfigurationElement cssModuleElements[] = childConfigElement.getChildren(CFG_ELEMENT_CSS_MODULE);
					for( IConfigurationElement cssModuleConfigElement: cssModuleElements ) {
						cssModulePathList.add(cssModuleConfigElement.getAttribute(PATH));
					}
					String cssModulePaths[] = new String[cssModulePathList.size()];
					cssModulePaths = cssModulePathList.toArray(cssModulePaths);
					cssBindingList.add(new CSSBinding(jsModule, cssModulePaths));
				}
				ICSSBinding cssBindings[] = new ICSSBinding[cssBindingList.size()];
				cssBindings = cssBindingList.toArray(cssBindings);
				cssBindingSetList.add(new CSSBindingSet(id, webBundle.getNamespace(), path, cssBindings, commonCSSModules ));
			}
		}
		cssBindingSets  = new ICSSBindingSet[cssBindingSetList.size()];
		cssBindingSets = cssBindingSetList.toArray(cssBindingSets );
		return cssBindingSets;
	}
	
	/**
	 * An application element without id is logged and skipped. A page without id is logged and
	 * left out of the list. Only the first page whose default attribute is true becomes the
	 * default; later ones are logged and ignored. Boolean.valueOf accepts true in any case, so
	 * default="TRUE" counts and default="yes" does not.
	 */
	private static IApplicationPagesBinding[] createApplicationPagesBindings(IExtension extension) {
		IApplicationPagesBinding[] applicationPagesBindings = null;
		List<IApplicationPagesBinding> applicationPagesBindingList = new ArrayList<IApplicationPagesBinding>();
		IConfigurationElement configElements[] = extension.getConfigurationElements();
		for( IConfigurationElement configElement: configElements ) {
			if( configElement.getName().equals(APPLICATION) ) {
				String id = configElement.getAttribute(ID);
				if( id != null ) {
					List<String> pageIdList = new ArrayList<String>();
					String defaultPageId = null;
					IConfigurationElement pageElements[] = configElement.getChildren(CFG_ELEMENT_PAGE);
					for( IConfigurationElement childConfigElement: pageElements ) {
						String pageId = childConfigElement.getAttribute(ID);
						if( pageId != null ) {
							pageIdList.add(pageId);
						} else {
							logger.error(new StringBuilder("Application Pages Binding found in [").append(extension.getNamespaceIdentifier()).append("] application id [").append(id).append("] has a page element with no id attribute").toString()); //$NON-NLS-2$ //$NON-NLS-1$
						}
						boolean isDefault = false;
						String defaultPage = childConfigElement.getAttribute(DEFAULT);
						if( defaultPage != null ) {
							isDefault = Boolean.valueOf(defaultPage);
						}
						if( isDefault ) {
							if( defaultPageId != null ) {
								logger.error(new StringBuilder("A default page has already been specified [").append(defaultPageId).append("]. Setting [").append(pageId).append("] to the default will be ignored").toString()); //$NON-NLS-2$ //$NON-NLS-1$
							} else {
								defaultPageId = pageId;
							}
						}
					}
					String[] pageIds = new String[pageIdList.size()];
					pageIds = pageIdList.toArray(pageIds);
					// With no default page, the empty string is passed instead of null.
					applicationPagesBindingList.add(new ApplicationPagesBinding(id, pageIds, defaultPageId == null ? "" : defaultPageId)); //$NON-NLS-1$
				} else {
					logger.error(new StringBuilder("Application Pages Binding found in [").append(extension.getNamespaceIdentifier()).append("] has no id attribute").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		applicationPagesBindings = new IApplicationPagesBinding[applicationPagesBindingList.size()];
		applicationPagesBindings = applicationPagesBindingList.toArray(applicationPagesBindings);
		return applicationPagesBindings;
	}
	
	/**
	 * Only globalProperty elements that carry an id become properties; the others are dropped
	 * without logging.
	 */
	private static IGlobalProperty[] createGlobalProperties(IExtension extension) {
		IGlobalProperty[] globalProperties = null;
		List<IGlobalProperty> globalPropertiesList = new ArrayList<IGlobalProperty>();
		IConfigurationElement configElements[] = extension.getConfigurationElements();
		for( IConfigurationElement configElement: configElements ) {
			if( configElement.getName().equals(GLOBAL_PROPERTY_ELEMENT) ) {
				String id = configElement.getAttribute(ID);
				if( id != null ) {
					IGlobalProperty globalProperty = new GlobalProperty(id);
					globalPropertiesList.add(globalProperty);
				}
			}
		}
		globalProperties = new IGlobalProperty[globalPropertiesList.size()];
		globalProperties = globalPropertiesList.toArray(globalProperties);
		return globalProperties;
	}
	
	/**
	 * An alias is created only when both id and alias are present; otherwise the element is
	 * dropped without logging.
	 */
	private static IAjaxModuleAlias[] createAjaxModuleAliases(IExtension extension) {
		IAjaxModuleAlias[] ajaxModuleAliases = null;
		List<IAjaxModuleAlias> ajaxModuleAliasList = new ArrayList<IAjaxModuleAlias>();
		IConfigurationElement configElements[] = extension.getConfigurationElements();
		for( IConfigurationElement configElement: configElements ) {
			if( configElement.getName().equals(AJAX_MODULE_ALIAS_ELEMENT) ) {
				String id = configElement.getAttribute(ID);
				String alias = configElement.getAttribute(ALIAS);
				if( id != null  && alias != null) {
					IAjaxModuleAlias ajaxModuleAlias = new AjaxModuleAlias(id, alias);
					ajaxModuleAliasList.add(ajaxModuleAlias);
				}
			}
		}
		ajaxModuleAliases = new IAjaxModuleAlias[ajaxModuleAliasList.size()];
		ajaxModuleAliases = ajaxModuleAliasList.toArray(ajaxModuleAliases);
		return ajaxModuleAliases;
	}
	
	/**
	 * Uses the id attribute, which is the key for every registration map except the alias map.
	 */
	private static String[] getIds(IExtension extension, String configElementName) {
		return getIds(extension, configElementName, ID);
	}
	
	/**
	 * Collects the named attribute of every top-level configuration element with the given name,
	 * in document order; a missing attribute contributes null. Child elements are not searched, so
	 * only top-level declarations are found.
	 */
	private static String[] getIds(IExtension extension, String configElementName, String attributeName) {
		String[] ids = null;
		List<String> idList = new ArrayList<String>();
		IConfigurationElement configElements[] = extension.getConfigurationElements();
		for( IConfigurationElement configElement: configElements ) {
			if( configElement.getName().equals(configElementName) ) {
				idList.add(configElement.getAttribute(attributeName));
			}
		}
		ids = new String[idList.size()];
		ids = idList.toArray(ids);
		return ids;
	}

	/**
	 * Rewrites, in place, every cssUri attribute of the page extension point's configuration
	 * elements, using the base of the bundle registered under each extension's namespace. It
	 * returns true if any value changed. Example: namespace a.b with base /web turns /p.css into
	 * /a.b/web/p.css. The value is prefixed unconditionally, so converting the same list twice
	 * would prefix it twice. The nested maps are cast without checks, hence the warning
	 * suppression.
	 */
	@SuppressWarnings("unchecked")
	private static boolean convertPageCSSUris(Map<String, IWebBundleRegistration> webBundleRegistrations, List<Map<String, Object>> extensionPoints) {
		boolean converted = false;
		for( Map<String, Object> extensionPoint: extensionPoints ) {
			String extensionPointId = (String) extensionPoint.get("uniqueIdentifier"); //$NON-NLS-1$
			if( extensionPointId.equals("net.galbenia.ajax." + PAGE_EXT_PT_ID) ) { //$NON-NLS-1$
				List<Map<String, Object>> extensionArray = (List<Map<String, Object>>) extensionPoint.get("extensions"); //$NON-NLS-1$
				for( Map<String, Object> extension: extensionArray ) {
					String namespace = (String) extension.get("namespaceIdentifier"); //$NON-NLS-1$
					String base = lookupWebBundleBase(webBundleRegistrations, namespace);
					List<Map<String, Object>> configElements = (List<Map<String, Object>>) extension.get("configurationElements"); //$NON-NLS-1$
					for( Map<String, Object> configElement: configElements ) {
						Map<String, String> attributes = (Map<String, String>) configElement.get("attributes"); //$NON-NLS-1$
						String cssUri = attributes.get(CSS_URI);
						if( cssUri != null ) {
							cssUri = new StringBuilder("/").append(namespace).append(base).append(cssUri).toString(); //$NON-NLS-1$
							attributes.put(CSS_URI, cssUri);
							converted = true;
						}
					}
				}
			}
		}
		return converted;
	}
	
	/**
	 * Scans the registrations in turn, comparing each bundle's namespace, and returns the first
	 * match's base path, or null when no bundle with that namespace is registered.
	 */
	private static String lookupWebBundleBase(Map<String, IWebBundleRegistration> webBundleRegistrations, String namespace) {
		String base = null;
		for( IWebBundleRegistration registration: webBundleRegistrations.values() ) {
			if( registration.getType().getNamespace().equals(namespace) ) {
				base = registration.getType().getBase();
				break;
			}
		}
		return base;
	}
	
}
