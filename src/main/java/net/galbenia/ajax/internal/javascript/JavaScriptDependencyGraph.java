/*
 * Keeps a registry of JavaScript modules indexed three ways (by URI, by a running integer index,
 * and by module name), together with root and leaf lists, locale modules, and the last seen
 * version string for each providing bundle namespace. Each added module takes its index from a
 * counter. A placeholder module can be added first and later bound to a real URI and provider
 * through resolvePlaceholder. resolveRootsAndLeaves is run once dependencies are wired, to collect
 * modules with no dependencies or no dependents. toMap and fromMap turn the whole graph into
 * nested maps keyed by module index and back.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.model.IWebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaScriptDependencyGraph implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static Log logger = LogFactory.getLog( JavaScriptDependencyGraph.class );

	private static final String MODULE_MAP = "moduleMap";
	private static final String PROVIDING_BUNDLE_VERSION_MAP = "providingBundleVersionMap";
	private static final String ROOTS = "roots";
	private static final String LEAVES = "leaves";
	private static final String LOCALE_MODULE_MAP = "localeModuleMap";
	private static final String INDEX = "index";
	
	/**
	 * Primary collection: iterator(), removeModules and resolveRootsAndLeaves all walk its values,
	 * and resolvePlaceholder re-keys entries here when a module's URI changes.
	 */
	private Map<String, JavaScriptModule> uriMap = new HashMap<String, JavaScriptModule>();
	
	/**
	 * Keyed by each module's index; toMap stores modules under this key turned into a string, and
	 * roots and leaves are stored as these indices.
	 */
	private Map<Integer, JavaScriptModule> indexMap = new HashMap<Integer, JavaScriptModule>();
	
	private Map<String, JavaScriptModule> moduleMap = new HashMap<String, JavaScriptModule>();
	
	/**
	 * Namespace to version string, written by isNewBundleVersion and cleared for a namespace by
	 * removeModules.
	 */
	private Map<String, String> providingBundleVersionMap = new HashMap<String, String>();
	
	/**
	 * Modules with no dependencies and, below, modules with no dependents; both are filled by
	 * resolveRootsAndLeaves or restored by fromMap.
	 */
	private List<JavaScriptModule> roots = new ArrayList<JavaScriptModule>();

	private List<JavaScriptModule> leaves = new ArrayList<JavaScriptModule>();

	private Map<LocaleId, JavaScriptLocaleModule> localeModuleMap = new HashMap <LocaleId, JavaScriptLocaleModule>();

	/**
	 * Last issued module index; it is pre-incremented, so the first module gets 1, and it is saved
	 * under INDEX so numbering continues after fromMap.
	 */
	private int index = 0;
	
	private IJazzAjaxFrameworkContext frameworkContext = null;
	
	private JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer = null;
	
	public JavaScriptDependencyGraph(JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer, IJazzAjaxFrameworkContext frameworkContext){
		this.javaScriptDependencyAnalyzer = javaScriptDependencyAnalyzer;		
		this.frameworkContext = frameworkContext;
	}
	
	/**
	 * The lock is held only while the iterator is created, not while the caller walks the live
	 * list.
	 */
	public synchronized Iterator<JavaScriptModule> roots(){
		return roots.iterator();
	}

	public synchronized Iterator<JavaScriptModule> leaves(){
		return leaves.iterator();
	}

	public synchronized Iterator<JavaScriptModule> iterator(){
		return uriMap.values().iterator();
	}

	public synchronized JavaScriptModule findByURI(String uri){
		return uriMap.get(uri);
	}

	public synchronized JavaScriptModule findByIndex(int index){
		return indexMap.get(new Integer(index));
	}

	public synchronized JavaScriptModule findByModuleName(String moduleName){
		return moduleMap.get(moduleName);		
	}

	public synchronized JavaScriptLocaleModule findLocaleModule(LocaleId localeId){
		return localeModuleMap.get(localeId);
	}

	/**
	 * Records the bundle's version as a side effect, so only the first call for a new or changed
	 * version returns true; a null bundle returns false. Example: with "1.0" stored, a bundle
	 * reporting "1.1" stores "1.1" and returns true, and a second call with "1.1" returns false.
	 */
	public synchronized boolean isNewBundleVersion(IInternalWebBundle webBundle){
		if(webBundle != null){
			if(providingBundleVersionMap.containsKey(webBundle.getNamespace())){
				String existingVersion = providingBundleVersionMap.get(webBundle.getNamespace());
				if(existingVersion.equals(webBundle.getVersionString())){
					return false;
				}else{
					providingBundleVersionMap.put(webBundle.getNamespace(), webBundle.getVersionString());
					return true;
				}
			}else{
				providingBundleVersionMap.put(webBundle.getNamespace(), webBundle.getVersionString());
				return true;
			}
		}
		return false;
	}

	synchronized void addLocaleModule(JavaScriptLocaleModule localeModule){
		logger.trace("Adding locale module [" + localeModule.getLocaleId() + ']');
		localeModuleMap.put(localeModule.getLocaleId(), localeModule);
	}

	/**
	 * Unsynchronized helper whose callers hold the lock; a duplicate URI, index or name silently
	 * replaces the earlier entry in that map.
	 */
	private void addModule(JavaScriptModule module){
		logger.debug("Adding javascript module [" + module.getURI() + "][" + module.getModuleName() + ']');
		uriMap.put(module.getURI(), module);
		indexMap.put(new Integer(module.getIndex()), module);
		moduleMap.put(module.getModuleName(), module);
	}

	/**
	 * Clears the module from the three maps and both lists, but leaves it in other modules'
	 * dependents.
	 */
	synchronized void removeModule(JavaScriptModule module){
		logger.debug("Removing javascript module [" + module.getURI() + "][" + module.getModuleName() + ']');
		uriMap.remove(module.getURI());
		indexMap.remove(new Integer(module.getIndex()));
		moduleMap.remove(module.getModuleName());
		if(roots.contains(module)){
			roots.remove(module);
		}
		if(leaves.contains(module)){
			leaves.remove(module);
		}		
	}
	
	synchronized JavaScriptModule addModule(String uri, String moduleName, IInternalWebBundle provider, String[] cssURIs){
		// Pre-incrementing the shared counter gives every module created by this graph a distinct
		// index.
		JavaScriptModule module = new JavaScriptModule(this, uri, moduleName, ++index, provider, cssURIs);
		addModule(module);
		return module;
	}

	public synchronized JavaScriptModule addPlaceholderModule(String uri, String moduleName){
		// No provider and no CSS URIs; removeModules skips placeholders, so they survive bundle
		// removal.
		JavaScriptModule module = new JavaScriptModule(this, uri, moduleName, ++index, null, null);
		addModule(module);
		return module;
	}
	
	/**
	 * The module returns its previous URI, and only uriMap is re-keyed; indexMap and moduleMap
	 * keep their existing keys.
	 */
	public synchronized void resolvePlaceholder(String uri, JavaScriptModule module, IInternalWebBundle provider, String[] cssURIs){
		String oldUri = module.resolvePlaceholder(uri, provider, cssURIs);
		uriMap.remove(oldUri);
		uriMap.put(module.getURI(), module);
	}

	/**
	 * Works in two passes, collecting first and removing afterwards, so uriMap is not changed
	 * while its values are being iterated.
	 */
	public synchronized void removeModules(IWebBundle provider) {
		logger.debug("Removing WebUIModule module [" + provider.getNamespace() + ']');
		
		List<JavaScriptModule> modulesToRemove = new ArrayList<JavaScriptModule>();
		Iterator<JavaScriptModule> itr = uriMap.values().iterator();
		while(itr.hasNext())
		{
			JavaScriptModule module = itr.next();
			// Placeholders are excluded before getProvidingBundle is compared with the namespace.
			if(!module.isPlaceholder() && (module.getProvidingBundle().equals(provider.getNamespace())))
			{
				modulesToRemove.add(module);
			}
		}
		
		Iterator<JavaScriptModule> itr1 = modulesToRemove.iterator();
		while(itr1.hasNext())
		{
			JavaScriptModule module = itr1.next();
			logger.info("Removing javascript module [" + module.getURI() + "][" + module.getModuleName() + ']');			
			uriMap.remove(module.getURI());
			indexMap.remove(new Integer(module.getIndex()));
			moduleMap.remove(module.getModuleName());
			if(roots.contains(module)){
				roots.remove(module);
			}
			if(leaves.contains(module)){
				leaves.remove(module);
			}
			// Dependents from other namespaces only produce a warning; they remain in the graph
			// with their link to the removed module unchanged.
			Iterator<JavaScriptModule> itr2 = module.getDependents();
			while(itr2.hasNext())
			{
				JavaScriptModule dependent = itr2.next();
				if(!dependent.getProvidingBundle().equals(provider.getNamespace()))
				{
					logger.warn("JavaScript module [" + dependent.getModuleName() + "] has a dependency on [" + module.getModuleName() + "] which is being removed");
				}
			}
			
			// Remove the module from the list of dependents
			Iterator<JavaScriptModule> modulesItr = uriMap.values().iterator();  
			// Scans every remaining module so that none still lists the removed module as a
			// dependent.
			while(modulesItr.hasNext())
			{
				JavaScriptModule existingModule = modulesItr.next();
				existingModule.removeDependent(module);
			}
		}
		
		// Dropping the version entry makes a later isNewBundleVersion for this namespace return
		// true again.
		providingBundleVersionMap.remove(provider.getNamespace());		
	}

	/**
	 * The contains checks keep both lists free of duplicates across repeated calls; modules
	 * already listed are never dropped here, and only leaves added by this call are returned.
	 */
	synchronized List<JavaScriptModule> resolveRootsAndLeaves(){
		
		JavaScriptModule module;
		List<JavaScriptModule> leavesAdded = new ArrayList<JavaScriptModule>();
		
		for(Iterator<JavaScriptModule> itr = uriMap.values().iterator(); itr.hasNext();)
		{
			module = itr.next();
			if(!roots.contains(module) && (module.getNumberofDependencies() < 1))
			{
				logger.trace("Adding javascript root [" + module.getURI() + "][" + module.getModuleName() + ']');
				roots.add(module);	
			}
		}
		
		for(Iterator<JavaScriptModule> itr = uriMap.values().iterator(); itr.hasNext();)
		{
			module = itr.next();
			if(!leaves.contains(module) && (module.getNumberofDependents() < 1))
			{
				logger.trace("Adding javascript leaf [" + module.getURI() + "][" + module.getModuleName() + ']');
				leaves.add(module);
				leavesAdded.add(module);
			}
		}		
		return leavesAdded;
	}
	
	public synchronized Map<String, Object> toMap(){
		Map<String, Object> values = new HashMap<String, Object> ();
		
		Map<String, Map<String, Object>> modules = new HashMap<String, Map<String, Object>> ();
		// Keys are written as strings, which fromMap parses back with Integer.valueOf.
		for(Iterator<Integer> itr = indexMap.keySet().iterator(); itr.hasNext();){
			int moduleIndex = itr.next().intValue();
			JavaScriptModule javaScriptModule = indexMap.get(moduleIndex);
			modules.put(String.valueOf(moduleIndex), javaScriptModule.toMap());
		}
		values.put(MODULE_MAP, modules);
		
		// A copy is placed in the result, so later version changes do not alter it.
		values.put(PROVIDING_BUNDLE_VERSION_MAP, new HashMap<String, String>(providingBundleVersionMap));
		
		List<Integer> rootsList = new ArrayList<Integer>();
		for(Iterator<JavaScriptModule> itr = roots.iterator(); itr.hasNext();){
			JavaScriptModule root = itr.next();
			rootsList.add(new Integer(root.getIndex()));		
		}
		values.put(ROOTS, rootsList);
		
		List<Integer> leavesList = new ArrayList<Integer>();
		for(Iterator<JavaScriptModule> itr = leaves.iterator(); itr.hasNext();){
			JavaScriptModule leaf = itr.next();
			leavesList.add(new Integer(leaf.getIndex()));		
		}
		values.put(LEAVES, leavesList);
		
		List<Map<String, Object>> locales = new ArrayList<Map<String, Object>> ();
		for(Iterator<JavaScriptLocaleModule> itr = localeModuleMap.values().iterator(); itr.hasNext();){
			JavaScriptLocaleModule javaScriptLocaleModule = itr.next();
			locales.add(javaScriptLocaleModule.toMap());
		}
		values.put(LOCALE_MODULE_MAP, locales);
		
		values.put(INDEX, new Integer(index));
		
		return values;
	}
	
	/**
	 * Call this on a newly constructed graph, because roots, leaves and the maps are added to
	 * without being cleared.
	 */
	public void fromMap(Map<String, Object> values){		
		Map<String, Map<String, Object>> modules = (Map<String, Map<String, Object>>) values.get(MODULE_MAP);
		// First pass creates an empty module for every index, so every index is already in
		// indexMap before any module's fromMap runs.
		for(Iterator<String> itr = modules.keySet().iterator(); itr.hasNext();){
			Integer moduleIndex = Integer.valueOf(itr.next());
			JavaScriptModule javaScriptModule = new JavaScriptModule(this, moduleIndex.intValue());
			indexMap.put(moduleIndex.intValue(), javaScriptModule);
		}
		
		for(Iterator<String> itr = modules.keySet().iterator(); itr.hasNext();){
			String strModuleIndex = itr.next();
			Integer moduleIndex = Integer.valueOf(strModuleIndex);
			Map<String, Object> moduleValues = modules.get(strModuleIndex);
			JavaScriptModule javaScriptModule = indexMap.get(moduleIndex.intValue());
			javaScriptModule.fromMap(moduleValues);
			
			uriMap.put(javaScriptModule.getURI(), javaScriptModule);
			moduleMap.put(javaScriptModule.getModuleName(), javaScriptModule);
		}
		
		providingBundleVersionMap = (Map<String, String>)values.get(PROVIDING_BUNDLE_VERSION_MAP);
		
		// Read as Number so any numeric type in the map works with intValue.
		List<Number> rootsList = (List<Number>) values.get(ROOTS);
		for(Iterator<Number> itr = rootsList.iterator(); itr.hasNext();){
			int rootModuleIndex = itr.next().intValue();
			JavaScriptModule javaScriptModule = indexMap.get(rootModuleIndex); 
			roots.add(javaScriptModule);
		}
		
		List<Number> leavesList = (List<Number>) values.get(LEAVES);
		for(Iterator<Number> itr = leavesList.iterator(); itr.hasNext();){
			int leafModuleIndex = itr.next().intValue();
			JavaScriptModule javaScriptModule = indexMap.get(leafModuleIndex);
			leaves.add(javaScriptModule);
		}
		
		List<Map<String, Object>> locales = (List<Map<String, Object>> ) values.get(LOCALE_MODULE_MAP);
		for(Iterator<Map<String, Object>> itr = locales.iterator(); itr.hasNext();){
			Map<String, Object> javaScriptLocaleModuleValues = itr.next();
			// The locale id starts null and is filled in by fromMap before the entry is keyed.
			JavaScriptLocaleModule javaScriptLocaleModule = new JavaScriptLocaleModule(this, null);
			javaScriptLocaleModule.fromMap(javaScriptLocaleModuleValues);			
			localeModuleMap.put(javaScriptLocaleModule.getLocaleId(), javaScriptLocaleModule);
		}
		// Restoring the counter keeps modules added later from reusing saved indices.
		index = ((Number)values.get(INDEX)).intValue();
	}

	IInternalWebBundle createEmptyWebBundle(){
		return frameworkContext.createEmptyWebBundle();
	}
	
	IInternalWebBundle findWebBundle(String namespace){
		return javaScriptDependencyAnalyzer.findWebBundle(namespace);
	}
}
