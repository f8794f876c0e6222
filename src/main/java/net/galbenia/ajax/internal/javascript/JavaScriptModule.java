package net.galbenia.ajax.internal.javascript;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.framework.IInternalWebBundle;

public class JavaScriptModule implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	// property key values
	private static final String INDEX = "index";
	private static final String URI = "uri";
	private static final String PREFIXED_URI = "prefixedUri";
	private static final String MODULE_NAME = "moduleName";
	private static final String DEPENDENCY_LIST = "dependencyList";
	private static final String DEPENDENT_LIST = "dependentList";
	private static final String PROVIDER = "provider";
	private static final String LOCALE_LIST = "localeList";
	private static final String CSSURI_LIST = "cssURIList";
	private static final String DEPENDENCY_SCANNED = "dependencyScanned";
	private static final String DOM = "dom";
	
	private int index = 0;
	private String prefixedUri = null;
	private String uri = null;
	private String moduleName = null;
	private List<JavaScriptModule> dependencyList = new ArrayList<JavaScriptModule>();
	private List<JavaScriptModule> dependentList = new ArrayList<JavaScriptModule>();
	private IInternalWebBundle provider = null;
	private transient byte[] content = null;
	private JavaScriptDependencyGraph dependencyGraph = null;
	private List<LocaleId>localeList = new ArrayList<LocaleId>();
	private boolean dependencyScanned = false;
	private String[] cssURIs = null;
	private String dom = null;
	
	JavaScriptModule(JavaScriptDependencyGraph dependencyGraph, String uri,
			         String moduleName, int index, IInternalWebBundle provider, String[] cssURIs) {
		
		this.dependencyGraph = dependencyGraph;
		
		this.prefixedUri = uri;
		this.uri = uri.replace('~', '.');
		this.moduleName = moduleName;
		this.index = index;
		this.provider = provider;
		this.cssURIs = cssURIs;
	}

	/*
	 * Constructor for JavaScriptModule placeholder objects.
	 */
	JavaScriptModule(JavaScriptDependencyGraph dependencyGraph, int index) {
		this.dependencyGraph = dependencyGraph;
		this.index = index;
	}
	
	public void addDependency(JavaScriptModule javaScriptModule) {
		if (!dependencyList.contains(javaScriptModule)) {
			dependencyList.add(javaScriptModule);
		}
	}
	
	public void removeDependency(JavaScriptModule javaScriptModule) {
		if (dependencyList.contains(javaScriptModule)) {
			dependencyList.remove(javaScriptModule);
		}
	}
	
	public Iterator<JavaScriptModule> getDependencies() {
		return dependencyList.iterator();
	}
	
	public int getNumberofDependencies() {
		return dependencyList.size();
	}
	
	public void addDependent(JavaScriptModule javaScriptModule) {
		if (!dependentList.contains(javaScriptModule)) {
			dependentList.add(javaScriptModule);
		}
	}
	
	public void removeDependent(JavaScriptModule javaScriptModule) {
		if (dependentList.contains(javaScriptModule)) {
			dependentList.remove(javaScriptModule);
		}
	}
	
	public Iterator<JavaScriptModule> getDependents() {
		return dependentList.iterator();
	}
	
	public int getNumberofDependents() {
		return dependentList.size();
	}
	
	public String getURI() {
		return uri;
	}
	
	public String getExternalURI() {
		String externalURI = uri;
		
		/* remove the prefix '/' associated with the unprefixed uri */
		if (externalURI.charAt(0) == '/') {
			externalURI = externalURI.substring(1);
		}
		
		/* replace the namespace for the uri with the alias */
		externalURI = externalURI.substring(provider.getNamespace().length());
		
		externalURI =  '/'  + provider.getAlias() + externalURI;
		
		return externalURI;
	}
	
	/*
	 * return the moduleName for this JavaScriptModule or null if
	 * a moduleName has not been defined.
	 */
	public String getModuleName() {
		return moduleName;
	}
	
	public int getIndex() {
		return index;
	}
		
	public String getProvidingBundle() {
		return this.provider.getNamespace();
	}

	/* 
	 * Return the content of the javascript module represented by this instance as a byte array,
	 * or null if the content cannot be accessed.  Note a debug state of false may
	 * introduce expensive processing to optimize the content by compressing and processing
	 * attached html templates.
	 * 
	 * @param debug
	 */
	public synchronized byte[] getContent(boolean debug) {
		return getContent(debug, !debug);
	}

	/* 
	 * Return the content of the javascript module represented by this instance as a byte array,
	 * or null if the content cannot be accessed.  Note a debug state of false may
	 * introduce expensive processing to optimize the content by compressing and processing
	 * attached html templates.
	 * 
	 * @param debug
	 * @param processTemplateHTML if true referenced HTML templates will be inlined
	 */
	public synchronized byte[] getContent(boolean debug, boolean processTemplateHTML) {
		if (isPlaceholder()) {
			return null;
		}
		if (debug) {
			return readContent(debug, processTemplateHTML); 
		}
		if (content == null) {
			content = readContent(debug, processTemplateHTML);
		}
		return content;
	}
	
	/**
	 * Returns the css <code>URIs</code> associated with this
	 * <code>JavaScriptModule</code>
	 * 
	 * @return css <code>URIs</code> associated with this
	 *         <code>JavaScriptModule</code>
	 */
	public String[] getCssURIs() {
		return cssURIs;
	}

	/**
	 * Returns a collection of css <code>URIs</code> bundled in all of the
	 * <code>JavaScriptModule</code> dependencies, including this object.
	 * 
	 * @return css <code>URIs</code> bundled in this <code>JavaScriptModules</code>
	 */
	public String[] getAllCssURIs() {
		String[] allCssURIs = null;
		List<String> allCssURIList = new ArrayList<String>();
		List<String> seen = new ArrayList<String>();
		List<Integer> jsSeen = new ArrayList<Integer>();
		internalGetAllCssURIs(this, allCssURIList, seen, jsSeen);
		allCssURIs = new String[allCssURIList.size()];
		allCssURIs = allCssURIList.toArray(allCssURIs);
		return allCssURIs;
	}
	
	public void setDom(String dom) {
		this.dom = dom;
	}
	
	public String getDom() {
		return dom;
	}
	
	private static void internalGetAllCssURIs(JavaScriptModule jsmodule,
			                List<String> allCssURIList, List<String>seen, List<Integer>jsSeen) {
		String[] cssURIs = jsmodule.getCssURIs();
		if (cssURIs != null) {
			for (String cssURI: cssURIs) {
				if (!seen.contains(cssURI)) {
					seen.add(cssURI);
					allCssURIList.add(cssURI);
				}
			}
		}
		Iterator<JavaScriptModule> itr = jsmodule.getDependencies();
		while (itr.hasNext()) {
			JavaScriptModule dependency = itr.next();
			if (!jsSeen.contains(dependency.getIndex())) {
				jsSeen.add(new Integer(dependency.getIndex()));
				internalGetAllCssURIs(dependency, allCssURIList, seen, jsSeen);
			}
		}
	}
	
	/**
	 * Sets the css <code>URIs</code> associated with this
	 * <code>JavaScriptModule</code>
	 * 
	 * @param cssURIs
	 *            css <code>URIs</code> associated with this
	 *            <code>JavaScriptModule</code>
	 */
	public void setCssURIs(String[] cssURIs) {
		this.cssURIs = cssURIs;
	}

	private byte[] readContent(boolean debug, boolean processTemplateHTML){
		try {
			String path = JavaScriptUtils.findResourceInBundle(this.provider	, this.prefixedUri);
			if (path == null) return null;
			URL url = this.provider.getResource(path);
			return (new String(JavaScriptUtils.readJavaScriptResource(url, this.provider, processTemplateHTML, debug))).getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public void addLocale(LocaleId localeId) {
		if (!this.localeList.contains(localeId)) {
			this.localeList.add(localeId);
		}
	}
	
	public Iterator<LocaleId> getLocaleDependencies() {
		return this.localeList.iterator();
	}
	
	public boolean hasLocaleDependencies() {
		return this.localeList.size() > 0;
	}
	
	public boolean isDependencyScanned() {
		return this.dependencyScanned;
	}
	
	public boolean isPlaceholder() {
		return this.provider == null;
	}
	
	/* 
	 * Mark that the dependencies for this module have been scanned
	 */
	public void setDependencyScanned(boolean dependencyScanned) {
		this.dependencyScanned = dependencyScanned;
	}
	
	String resolvePlaceholder(String uri, IInternalWebBundle provider, String[] cssURIs){
		String oldUri = this.uri;
		
		this.prefixedUri = uri;
		this.uri = uri.replace('~', '.');
		this.provider = provider;
		this.cssURIs = cssURIs;
		
		return oldUri;
	}
	
	/**
	 * Return a hash code based on each bundle that contributes resources to this javascript modules
	 * and its dependencies.  If the bundle's instance has a new version then the hash code will change.
	 * The order of the bundles considered does not affect the result.
	 * 
	 * @return a hash code based on each bundle that contributes resources
	 */
	public long getVersionId() {
		if (isPlaceholder()) {
			return -1;
		}
		
		List<Integer> seen = new ArrayList<Integer>();
		
		/* find the set of contributing bundles */
		List<String> contributingBundles = new ArrayList<String>();
		contributingBundles.add(this.provider.getNamespace());
		seen.add(new Integer(this.index));
		findContributingBundles(contributingBundles, seen);
		
		/* generate the hash id */
		long cumulativeId = 0;
		Iterator<String> itr = contributingBundles.iterator();
		while (itr.hasNext()) {
			String bundleSymbolicName = itr.next();
			cumulativeId += calculateVersionId(bundleSymbolicName);
		}
		
		return cumulativeId;
	}
	
	/*
	 * Finds the unique set of webbundles that contribute resources to this
	 * javascript module and its dependencies.
	 * 
	 * @param contributingBundles the unique set of bundle namespaces found so far
	 * @param seen the indexes of the modules already visited
	 */

	void findContributingBundles(List<String> contributingBundles, List<Integer> seen) {

		Iterator<JavaScriptModule> itr = dependencyList.iterator();
		while (itr.hasNext()) {
			JavaScriptModule dependency = itr.next();
			if (!dependency.isPlaceholder() && !seen.contains(new Integer(dependency.getIndex()))) {
				if (!contributingBundles.contains(dependency.provider.getNamespace())) {
					contributingBundles.add(dependency.provider.getNamespace());
				}
				seen.add(new Integer(dependency.getIndex()));
				dependency.findContributingBundles(contributingBundles, seen);
			}
		}
	}
	
	/*
	 * Returns the version hash code of the web bundle with the specified
	 * symbolic name.
	 * 
	 * @param symbolicName the symbolic name of the bundle
	 * @returns the version hash code of the bundle
	 */
	private long calculateVersionId(String symbolicName) {
		IInternalWebBundle webBundle = dependencyGraph.findWebBundle(symbolicName);
		return webBundle.getVersionHashCode();
	}
	
	public Map<String, Object> toMap () {

		Map<String, Object> values = new HashMap<String, Object>();
		
		values.put(INDEX, new Integer(index));
		values.put(URI, uri);
		values.put(PREFIXED_URI, prefixedUri);
		values.put(MODULE_NAME, moduleName);
		values.put(PROVIDER, provider == null?null:provider.toMap());
		values.put(DEPENDENCY_SCANNED, dependencyScanned);
		
		List<Integer> dependencies = new ArrayList<Integer>();
		Iterator<JavaScriptModule> itr = getDependencies();
		while (itr.hasNext()) {
			JavaScriptModule dependency = itr.next();
			dependencies.add(new Integer(dependency.getIndex()));	
		}
		values.put(DEPENDENCY_LIST, dependencies);
		
		List<Integer> dependents = new ArrayList<Integer>();
		Iterator<JavaScriptModule> itr1 = getDependents();
		while (itr1.hasNext()) {
			JavaScriptModule dependent = itr1.next();
			dependents.add(new Integer(dependent.getIndex()));
		}
		values.put(DEPENDENT_LIST, dependents);
		
		List<Map<String, Object>> locales = new ArrayList<Map<String, Object>>();
		Iterator<LocaleId> itr2 = this.localeList.iterator();
		while (itr2.hasNext()) {
			LocaleId locale = itr2.next();
			locales.add(locale.toMap());
		}
		values.put(LOCALE_LIST, locales);
		
		if (this.cssURIs != null) {
			List<String> cssURIList = new ArrayList<String>();
			for (String cssURI: this.cssURIs) {
				cssURIList.add(cssURI);
			}
			values.put(CSSURI_LIST, cssURIList);
		}
		
		if (this.dom != null) {
			values.put(DOM, dom);
		}
		
		return values;
	}

	@SuppressWarnings("unchecked")
	public void fromMap(Map<String, Object> values) {
		
		index = ((Number) values.get(INDEX)).intValue();
		uri = (String) values.get(URI);
		prefixedUri = (String) values.get(PREFIXED_URI);
		moduleName = (String) values.get(MODULE_NAME);
		
		Map<String, Object>providerValue = (Map<String, Object>) values.get(PROVIDER);
		if (providerValue != null) {
			provider = dependencyGraph.createEmptyWebBundle();
			provider.fromMap(providerValue);
		}
		dependencyScanned = ((Boolean) values.get(DEPENDENCY_SCANNED)).booleanValue();
		
		List<Number> dependencies = (List<Number>) values.get(DEPENDENCY_LIST);
		Iterator<Number> itr = dependencies.iterator();
		while (itr.hasNext()) {
			int dependencyIndex = itr.next().intValue();
			JavaScriptModule dependency = dependencyGraph.findByIndex(dependencyIndex);
			dependencyList.add(dependency);
		}

		List<Number> dependents = (List<Number>) values.get(DEPENDENT_LIST);
		Iterator<Number> itr1 = dependents.iterator();
		while (itr1.hasNext()) {
			int dependentIndex = itr1.next().intValue();
			JavaScriptModule dependent = dependencyGraph.findByIndex(dependentIndex);
			dependentList.add(dependent);
		}

		List<Map<String, Object>> locales = (List<Map<String, Object>>) values.get(LOCALE_LIST);
		Iterator<Map<String, Object>> itr2 = locales.iterator();
		while (itr2.hasNext()) {
			Map<String, Object> localeValues = itr2.next();
			LocaleId locale = new LocaleId();
			locale.fromMap(localeValues);
			localeList.add(locale);
		}
		
		List<String> cssURIList = (List<String>) values.get(CSSURI_LIST);
		if (cssURIList != null) {
			this.cssURIs = new String[cssURIList.size()];
			this.cssURIs = cssURIList.toArray(this.cssURIs);
		}
		
		this.dom = (String) values.get(DOM);
	}

}
