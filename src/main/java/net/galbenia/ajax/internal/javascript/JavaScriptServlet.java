/*
 * Serves one generated JavaScript response that bootstraps a browser client. The final path
 * segment lists requested modules as pairs of base64 characters; the servlet resolves their
 * transitive JavaScript and CSS dependencies and then streams, gzipped when the client accepts it,
 * the Dojo base and collections scripts, the extension registry, the CSS module map, locale
 * translation values, dependency graph data, the loader scripts and each module's content.
 * Listener callbacks replace the bundle list, registry bytes, translation-variable names and CSS
 * modules under one lock, and service reads them under the same lock. Static resources are read
 * once in the constructor in a minified and an uncompressed form, and debug flags pick which form
 * is sent.
 */
package net.galbenia.ajax.internal.javascript;

import com.ibm.sistdase.json.JSONSerializer;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.internal.IWebBundleListener;
import net.galbenia.ajax.internal.debug.DebugUtility;
import net.galbenia.ajax.internal.style.CSSDependencyGraph;
import net.galbenia.ajax.internal.style.CSSModule;
import net.galbenia.ajax.internal.style.ICSSDependencyListener;
import net.galbenia.ajax.model.IWebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the CSS-dependency and web-bundle listener interfaces so the CSS graph and the bundle
 * registry can push changes in; each callback swaps the shared state while holding the lock.
 */
public class JavaScriptServlet extends HttpServlet implements ICSSDependencyListener, IWebBundleListener {
	
	private static Log logger = LogFactory.getLog(JavaScriptServlet.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Matches the Expires header, which service sets one year ahead: 31536000 seconds is 365 days.
	 */
	private static final String PUBLIC_MAX_AGE_31536000 = "public, max-age=31536000"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * Paths are resolved against the bundle passed to the reader in the constructor: the Dojo
	 * bundle, the collections bundle or the core bundle.
	 */
	private static final String DOJOX_COLLECTIONS_ARRAY_LIST_JS = "resources/collections/ArrayList.js"; //$NON-NLS-1$
	private static final String DOJOX_COLLECTIONS_DICTIONARY_JS = "resources/collections/Dictionary.js"; //$NON-NLS-1$
	private static final String DOJOX_COLLECTIONS_JS = "resources/collections.js"; //$NON-NLS-1$
	private static final String DOJOX_COLLECTIONS__BASE_JS = "resources/collections/_base.js"; //$NON-NLS-1$
	private static final String DOJO_JS = "resources/dojo.js"; //$NON-NLS-1$
	private static final String DOJO_JS_UNCOMPRESSED_JS = "resources/dojo.js.uncompressed.js"; //$NON-NLS-1$
	private static final String CSSMODULEMAP_JS = "resources/core/internal/style/CSSModuleMap.js"; //$NON-NLS-1$
	private static final String DEPENDENCY_GRAPH0_9_JS = "resources/core/internal/analyzer/DependencyGraph0_9.js"; //$NON-NLS-1$
	private static final String LOADER0_9_JS = "resources/core/internal/analyzer/loader0_9.js"; //$NON-NLS-1$
	
	/**
	 * Supplies the JavaScript dependency graph that service looks modules up in, and the
	 * serialized dependency map written into the response.
	 */
	private JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer = null;

	/**
	 * Each resource is held as a pair, a plain field and an "uncompressed" field; service writes
	 * the plain one unless debug or debugDojo is on.
	 */
	private byte[] dojoBytes = null;
	private byte[] uncompressedDojoBytes = null;
	private byte[] collectionsBaseBytes = null;
	private byte[] uncompressedCollectionsBaseBytes = null;
	private byte[] collectionsBytes = null;
	private byte[] uncompressedCollectionsBytes = null;
	private byte[] dictionaryBytes = null;
	private byte[] uncompressedDictionaryBytes = null;
	private byte[] arraylistBytes = null;
	private byte[] uncompressedArraylistBytes = null;
	
	private byte[] cssModuleMapBytes = null;
	private byte[] uncompressedCssModuleMapBytes = null;
	
	private byte[] dependencyLoaderBytes = null;
	private byte[] uncompressedDependencyLoaderBytes = null;
	
	private byte[] dependencyGraphBytes = null;
	private byte[] uncompressedDependencyGraphBytes = null;
	
	/**
	 * Last list pushed through cssDependencyChanged, read under the lock when the CSS module map
	 * is built; it stays null until the first notification.
	 */
	private List<Map<String, Object>> cssModules = null;
	
	/**
	 * Serialized registry script rebuilt whenever the bundle set changes or
	 * updateJSExtensionRegistry runs, and written unchanged into every response.
	 */
	private byte[] jsExtensionRegistry = null;
 
	/**
	 * Keyed by Locale.toString(); each value maps a bundle namespace to that namespace's
	 * variable-to-text map. It is cleared on every registry rebuild because the variable names it
	 * was built from may have changed.
	 */
	private Map translationVarsCache = null;
	/**
	 * Bundle namespace to the translation variable names, without their leading '%', found in
	 * extension configuration elements; refilled by buildJSExtensionRegistry.
	 */
	private Map<String, List<String>> translationVarsMap = null;
	
	private static final String EXTENSION_POINTS_ATTR = "extensionPoints"; //$NON-NLS-1$
	
	private IJazzAjaxFrameworkContext frameworkContext = null;
	/**
	 * Starts empty and is replaced by a new array on each add or remove rather than edited in
	 * place.
	 */
	private IWebBundle[] webBundles = new IWebBundle[0];
	
	private CSSDependencyGraph cssDependencyGraph = null;
	
	/**
	 * Guards webBundles, jsExtensionRegistry, both translation maps and cssModules across listener
	 * callbacks and request threads.
	 */
	private Object lock = new Object();

	/**
	 * All resources are read here, up front, so each request only copies bytes. The Dojo pair
	 * reads two different files, while every other pair reads one path twice and differs only in
	 * the last argument to readJavaScriptResourceAsBytes.
	 */
	public JavaScriptServlet(JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer, IJazzAjaxFrameworkContext frameworkContext, CSSDependencyGraph cssDependencyGraph, IInternalWebBundle dojoBundle, IInternalWebBundle dojoxBundle, IInternalWebBundle coreBundle) {
		this.javaScriptDependencyAnalyzer = javaScriptDependencyAnalyzer;
		this.frameworkContext = frameworkContext;
		this.cssDependencyGraph = cssDependencyGraph;
		this.translationVarsCache = new HashMap();
		this.translationVarsMap = new HashMap<String, List<String>>();
		this.dojoBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJO_JS, dojoBundle, false, true);
		this.uncompressedDojoBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJO_JS_UNCOMPRESSED_JS, dojoBundle, false, true);
		this.collectionsBaseBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJOX_COLLECTIONS__BASE_JS, dojoxBundle, false, false);
		this.uncompressedCollectionsBaseBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJOX_COLLECTIONS__BASE_JS, dojoxBundle, false, true);
		this.collectionsBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJOX_COLLECTIONS_JS, dojoxBundle, false, false);
		this.uncompressedCollectionsBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJOX_COLLECTIONS_JS, dojoxBundle, false, true);
		this.dictionaryBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJOX_COLLECTIONS_DICTIONARY_JS,dojoxBundle,false,false);
		this.uncompressedDictionaryBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJOX_COLLECTIONS_DICTIONARY_JS, dojoxBundle, false, true);
		this.arraylistBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJOX_COLLECTIONS_ARRAY_LIST_JS, dojoxBundle, false, false);
		this.uncompressedArraylistBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DOJOX_COLLECTIONS_ARRAY_LIST_JS, dojoxBundle, false, true);
		this.cssModuleMapBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(CSSMODULEMAP_JS, coreBundle, false, false);
		this.uncompressedCssModuleMapBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(CSSMODULEMAP_JS, coreBundle, false, true);
		this.dependencyLoaderBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(LOADER0_9_JS, coreBundle, false, false);
		this.uncompressedDependencyLoaderBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(LOADER0_9_JS, coreBundle, false, true);
		this.dependencyGraphBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DEPENDENCY_GRAPH0_9_JS, coreBundle, false, false);
		this.uncompressedDependencyGraphBytes = JavaScriptUtils.readJavaScriptResourceAsBytes(DEPENDENCY_GRAPH0_9_JS, coreBundle, false, true);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	/**
	 * Called when the CSS dependencies change.
	 * 
	 * @param cssModules The CSS modules
	 */
	public void cssDependencyChanged(List<Map<String, Object>> cssModules) {
		// Only the reference is swapped; because service reads it under the same lock, a response
		// sees either the old list or the new one, never a mix.
		synchronized(lock) {
			this.cssModules = cssModules;
		}
	}

	/**
	 * We are notified here if any webBundles have been added. Build the JS 
	 * extension registry in case extension point or extension config element 
	 * translations changed.
	 *
	 * @param addedWebBundles
	 */
	public void webBundlesAdded(IWebBundle ... addedWebBundles){
		
		// we have a new set of web bundles. build a new JS extension registry
		synchronized(lock) {
			// Builds a new array of the old bundles followed by the added ones; an added bundle
			// whose namespace is already present is appended again without any check.
			IWebBundle[] newWebBundles = new IWebBundle[this.webBundles.length + addedWebBundles.length];
			for (int i=0; i<this.webBundles.length; i++){
				newWebBundles[i] = this.webBundles[i];
			}
			for (int i=0; i<addedWebBundles.length; i++){
				newWebBundles[this.webBundles.length + i] = addedWebBundles[i];
			}
			this.webBundles = newWebBundles;
			// The cache is cleared before the rebuild because buildJSExtensionRegistry refills
			// translationVarsMap, and cached locale values were derived from the old names.
			this.translationVarsCache.clear();
			this.jsExtensionRegistry = buildJSExtensionRegistry(this.webBundles, this.translationVarsMap);
		}
	}

	
	/**
	 * Removal matches on namespace, not identity: if bundles A, B and C are held and a different
	 * object with B's namespace is passed, the result is A and C. Namespaces passed that no bundle
	 * has are ignored.
	 */
	public void webBundlesRemoved(IWebBundle ... removedWebBundles){
		// a set of web bundles have been removed. remove them from the map
		synchronized(lock) {
			List<IWebBundle> modulesToKeep =  new ArrayList<IWebBundle>();
			for (int i=0; i<webBundles.length; i++){
				boolean removed = false;
				for (int j=0; j<removedWebBundles.length; j++){
					if (webBundles[i].getNamespace().equals(removedWebBundles[j].getNamespace())){
						removed = true;
					}
				}
				if (!removed){
					modulesToKeep.add(webBundles[i]);
				}
			}
			webBundles = new IWebBundle[modulesToKeep.size()];
			// toArray fills the exactly sized array passed in, so webBundles ends up with exactly
			// the kept bundles in their original order.
			webBundles = modulesToKeep.toArray(webBundles);
			this.translationVarsCache.clear();
			this.jsExtensionRegistry = buildJSExtensionRegistry(this.webBundles, this.translationVarsMap);
		}	
	}
	
	/**
	 * Runs the same cache clear and rebuild as the add and remove callbacks, over the current
	 * bundle array without changing it.
	 */
	public void updateJSExtensionRegistry(){
		synchronized(lock) {
			this.translationVarsCache.clear();
			this.jsExtensionRegistry = buildJSExtensionRegistry(this.webBundles, this.translationVarsMap);
		}
	}
	
	/**
	 * Any lookup failure in the index or placeholder checks ends the request with sendError before
	 * any header or body byte is written; the later failures happen after output has started.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The bare servlet mapping has no path info, and so no indexes.
		String pathInfo = request.getPathInfo() == null ? EMPTY_STRING : request.getPathInfo();
		// Takes the text after the last '/'; for a path info of "/x/AAAB" this is "AAAB", which
		// the loop reads as the two indexes "AA" and "AB". An empty path info gives an empty
		// string and no modules.
		String jsIndexes = pathInfo.substring(pathInfo.lastIndexOf('/') + 1);
		List<String> fullDependencyList = new ArrayList<String>();
		List<String> loadedCSSList = new ArrayList<String>();
		int size = jsIndexes.length();
		
		// loop through the indices, two base64 characters each
		for (int i=0; i<size; ){
			try {
				int jsIndex = Base64Converter.base64ToInt(jsIndexes.charAt(i)+""+jsIndexes.charAt(i+1));
				JavaScriptModule jsModule = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByIndex(jsIndex);
				if (jsModule != null){
					// fullDependencyList is shared across every requested index, so a module
					// already listed by an earlier index is neither walked nor added again, while
					// the seen list is new for each requested module.
					findDependencies(jsModule, fullDependencyList, loadedCSSList, new ArrayList<Integer>());
					i += 2;
				}
				else {
					String msg = new StringBuilder()
					.append("Failed to find a JavaScriptModule for [").append(jsIndex).append(']')//$NON-NLS-1$
					.toString();
					logger.error(msg);
					response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
					return;
				}
			} catch (NumberFormatException e) {
				String msg = new StringBuilder()
				.append("Invalid js indexes [").append(jsIndexes).append(']')//$NON-NLS-1$
				.toString();
				logger.error(msg);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
				return;
			}
		}
		// Placeholder modules are rejected here, before any output starts, so sendError can still
		// replace the response.
		for (Iterator<String> itr = fullDependencyList.iterator(); itr.hasNext(); ) {
			String uri = itr.next();
			JavaScriptModule module = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByURI(uri);
			if (module.isPlaceholder()) {
				String msg = new StringBuilder()
				.append("Javascript module [").append(module.getModuleName()).append("] is a placeholder and is unavailable in the server")//$NON-NLS-1$ //$NON-NLS-2$
				.toString();				
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
				return;
			}
		}
		
		String acceptEncoding = request.getHeader("Accept-Encoding"); //$NON-NLS-1$
		boolean compress = false;
		// Any occurrence of "gzip" in Accept-Encoding turns compression on; the header is set now
		// because headers must precede the body.
		if (acceptEncoding != null && acceptEncoding.indexOf("gzip") != -1) {				//$NON-NLS-1$
			compress = true;
		}
		
		response.setContentType("text/javascript"); //$NON-NLS-1$
		// The body depends on gzip and on the browser locale, so shared caches must keep them apart.
		response.setHeader("Vary", "Accept-Encoding, Accept-Language"); //$NON-NLS-1$ //$NON-NLS-2$
		if (compress) {
			response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		Calendar rightNow = Calendar.getInstance();
		rightNow.add(Calendar.YEAR, 1);		
		response.setDateHeader("Expires", rightNow.getTimeInMillis()); //$NON-NLS-1$
		response.setHeader("Cache-Control", PUBLIC_MAX_AGE_31536000); //$NON-NLS-1$
		
		// Determine if we should send debug content
		boolean debug = DebugUtility.isDebugEnabled(request);
		
		boolean debugDojo = false;
		String strDebugDojo = request.getParameter("debugDojo"); //$NON-NLS-1$
		// Only a debugDojo parameter equal to "true", ignoring case, turns it on; any other value
		// or a missing parameter leaves it off.
		if (strDebugDojo != null && strDebugDojo.equalsIgnoreCase(String.valueOf(true))) {
			debugDojo = true;
		}
		
		// When compressing, every later write goes through gzos, which must be closed at the end
		// to flush its trailer; otherwise the writes go straight to the container's stream.
		OutputStream responseStream = response.getOutputStream();
		OutputStream os = null;
		GZIPOutputStream gzos = null;
		if (compress) {
			gzos = new GZIPOutputStream(responseStream);
			os = gzos;
		}
		else {
			os = responseStream;
		}
		
		// Dojo must come first because every generated snippet that follows calls dojo.provide or
		// dojo.registerModulePath.
		if (!debug && !debugDojo) {
			os.write(dojoBytes);
			os.write(collectionsBaseBytes);
			os.write(collectionsBytes);
			os.write(dictionaryBytes);
			os.write(arraylistBytes);
		}
		else {
			os.write(uncompressedDojoBytes);
			os.write(uncompressedCollectionsBaseBytes);
			os.write(uncompressedCollectionsBytes);
			os.write(uncompressedDictionaryBytes);
			os.write(uncompressedArraylistBytes);
		}
		
		// Called before the lock is taken and the shared registry, CSS and translation data are
		// read.
		frameworkContext.sync();
		
		// Holding the lock across all three writes keeps them consistent with one bundle set and
		// one CSS module list, and covers the translation cache, which getTranslationVarValues may
		// fill.
		synchronized(lock) {
			
			// write JavaScript extension point registry info
			os.write(jsExtensionRegistry);
	
			// write css dependency map
			os.write(buildCSSDependencyMap(this.cssModules, loadedCSSList, debug));
			
			// write locale specific translation variable values
			os.write(getTranslationVarValues(request.getLocale(), debugDojo));
		}
		
		// The CSS module map script is written after the _cssModuleMap data that the previous
		// block defined.
		if (!debug && !debugDojo) {
			os.write(cssModuleMapBytes);
		}
		else {
			os.write(uncompressedCssModuleMapBytes);
		}
		
		// A locale such as en_US becomes "en-us", so the line written is dojo.locale =
		// djConfig.locale = "en-us";.
		String locale = request.getLocale().toString().toLowerCase();
		locale = locale.replace('_', '-');
		byte[] localeDefinition = new String("dojo.locale = djConfig.locale = \"" + locale + "\";\n").getBytes("utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
		os.write(localeDefinition);
		
		// Wraps the analyzer's dependency map for the listed URIs in an eval(...) assignment under
		// a dojo.provide name, in the same shape used for the other data blocks.
		os.write("dojo.provide(\"net.galbenia.ajax.core.runtime._dependencyGraphData\");\n".getBytes("utf-8")); //$NON-NLS-1$ //$NON-NLS-2$
		os.write("net.galbenia.ajax.core.runtime._dependencyGraphData = eval(".getBytes("utf-8")); //$NON-NLS-1$ //$NON-NLS-2$
		os.write(new String(javaScriptDependencyAnalyzer.getDependencyMap(fullDependencyList, debugDojo)).getBytes("utf-8")); //$NON-NLS-1$
		os.write(");\n".getBytes("utf-8")); //$NON-NLS-1$ //$NON-NLS-2$

		// The graph and loader scripts follow the data they read, which was assigned just above.
		if (!debug && !debugDojo) {
			os.write(dependencyGraphBytes);
			os.write(dependencyLoaderBytes);
		}
		else {
			os.write(uncompressedDependencyGraphBytes);
			os.write(uncompressedDependencyLoaderBytes);
		}
		
		// Shared across all modules in this response, so each locale module is written at most
		// once even when several modules depend on it.
		List<LocaleId> localeIdsSeen = new ArrayList<LocaleId>();
		// With debug on, this whole block is skipped and the body ends after the loader scripts.
		if (!debug) {
			for (Iterator<String> uriIterator = fullDependencyList.iterator(); uriIterator.hasNext(); ) {
				String uri = uriIterator.next();
				JavaScriptModule uriModule = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByURI(uri);
				if (uriModule.isPlaceholder()) {
					String msg = new StringBuilder()
					.append("Module [").append(uriModule.getModuleName()).append("] is a placeholder and has not yet been resolved")//$NON-NLS-1$ //$NON-NLS-2$
					.toString();
					logger.error(msg);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
					return;
				}
	
				// A module's locale bundles are written before the module itself, using the
				// request locale's string form.
				if (uriModule.hasLocaleDependencies()) {
					for (Iterator<LocaleId> localeIdIterator = uriModule.getLocaleDependencies(); localeIdIterator.hasNext(); ) {
						LocaleId localeId = localeIdIterator.next();
						if (!localeIdsSeen.contains(localeId)) {
							JavaScriptLocaleModule localeModule = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findLocaleModule(localeId);
							os.write(localeModule.getContent(request.getLocale().toString(), debug));
							localeIdsSeen.add(localeId);
						}
					}
				}
	
				// A module with no content stops the request with a 500, and nothing further is
				// written.
				byte[] content = uriModule.getContent(debugDojo);
				if (content == null) {
					String msg = new StringBuilder()
					.append("Module [").append(uriModule.getExternalURI()).append("] does not have any content. Ensure that it is available in your environment")//$NON-NLS-1$ //$NON-NLS-2$
					.toString();
					
					logger.error(msg);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
					return;				
				}
				if (debug){
					content = uriModule.getContent(debug);
					StringBuffer sb = new StringBuffer();
					sb.append("var code = ");//$NON-NLS-1$
					writeEvalString(new String(content, "utf-8"), uriModule.getModuleName(), sb);//$NON-NLS-1$ 
					sb.append(";\neval(code);\n");//$NON-NLS-1$
					os.write(sb.toString().getBytes("utf-8"));//$NON-NLS-1$
				}
				else {
					os.write(content);
				}
	
			}
		}
		
		// Closing the gzip stream writes its trailer; the uncompressed stream is left for the
		// container to finish.
		if (gzos != null) {
			gzos.close();
		}
	}
					
	
	/**
	 * Post-order depth-first walk: every dependency is appended before the module that needs it,
	 * so the list is a load order. If A depends on B and B on C, a request for A yields [C, B, A].
	 * The seen indexes stop repeated visits within one walk, and CSS is collected for every module
	 * visited.
	 */
	private void findDependencies(JavaScriptModule module, List<String> uris, List<String> loadedCSSList, List<Integer> seen) {
		for (Iterator<JavaScriptModule> itr = module.getDependencies(); itr.hasNext(); ) {
			JavaScriptModule dependency = itr.next();
			if (!uris.contains(dependency.getURI()) && !seen.contains(dependency.getIndex())) {
				seen.add(dependency.getIndex());
				findDependencies(dependency, uris, loadedCSSList, seen);
			}
		}
		// Each CSS URI is resolved in the CSS graph; one with no module is logged and skipped, and
		// the JavaScript walk carries on.
		if (module.getCssURIs() != null) {
			for (String cssURI : module.getCssURIs()) {
				CSSModule cssModule = this.cssDependencyGraph.findModule(cssURI);
				if (cssModule != null) {
					findCSSDependencies(cssModule, loadedCSSList, new ArrayList<Integer>());
				}
				else {
					logger.error(new StringBuilder().append("Unable to locate CSS Module for [").append(cssURI).append(']').toString()); //$NON-NLS-1$
				}
			}
		}
		// A module asked for after another that depends on it is already listed.
		if (!uris.contains(module.getURI())) {
			uris.add(module.getURI());
		}
	}
	
	/**
	 * The same post-order walk over CSS modules. The skip test compares getUri() while the list
	 * receives getFullUri(), and the module itself is appended without a contains check, so an
	 * entry can appear twice; the list is only used for contains lookups, which duplicates do not
	 * change.
	 */
	private static void findCSSDependencies(CSSModule cssModule, List<String> uris, List<Integer> seen) {
		for (Iterator<CSSModule> itr = cssModule.getDependencies(); itr.hasNext(); ) {
			CSSModule dependency = itr.next();
			if (!uris.contains(dependency.getUri()) && !seen.contains(dependency.getIndex())) {
				seen.add(dependency.getIndex());
				findCSSDependencies(dependency, uris, seen);
			}
		}
		uris.add(cssModule.getFullUri());
	}


	/**
	 * Clears and refills translationVarsMap as a side effect. Extension points are kept once per
	 * uniqueIdentifier, with the first bundle in array order winning, yet the configuration
	 * elements of every occurrence are still scanned for translation variables. The kept points
	 * are serialized as {"extensionPoints": [...]} and wrapped by buildJavascript; on an
	 * IOException the result is null.
	 */
	private static byte[] buildJSExtensionRegistry(IWebBundle[] webBundles, Map<String, List<String>> translationVarsMap){
		translationVarsMap.clear();
		byte[] jsExtensionRegistry = null;
		List<String> processedExtensionPoints = new ArrayList<String>();
		List<Map<String, Object>> extensionPointsToBuild = new ArrayList<Map<String, Object>>();
		for (IWebBundle webBundle : webBundles) {
			List<Map<String, Object>> extensionPoints = webBundle.getExtensionPoints();
			if (extensionPoints != null){
				for (Map<String, Object> extensionPoint : extensionPoints) {
					String extensionPointId = (String)extensionPoint.get("uniqueIdentifier"); //$NON-NLS-1$
					if (!processedExtensionPoints.contains(extensionPointId)){
						processedExtensionPoints.add(extensionPointId);
						// this extension point is not in the list to build, so add it
						extensionPointsToBuild.add(extensionPoint);
					}
					// check to see if there are any config elements to process
					List<Map<String, Object>> extensionArray = (List<Map<String, Object>>)extensionPoint.get("extensions"); //$NON-NLS-1$
					// Each extension point map is expected to carry an "extensions" list, and each
					// extension a "configurationElements" list.
					for (Map<String, Object> extension : extensionArray) {
						String namespace = (String) extension.get("namespaceIdentifier"); //$NON-NLS-1$
						List<Map<String, Object>> configElements =  (List<Map<String, Object>>)extension.get("configurationElements"); //$NON-NLS-1$
						for (Map<String, Object> configElement : configElements) {
							collectTranslationVars(namespace, configElement, translationVarsMap);
						}
					}
				}
			}
		}
		CharArrayWriter caw = new CharArrayWriter();
		Map<String, List<?>> webuiExtensionRegistry = new HashMap<String, List<?>>();
		webuiExtensionRegistry.put(EXTENSION_POINTS_ATTR, extensionPointsToBuild);
		try {
			JSONSerializer.serialize(caw, webuiExtensionRegistry, false);
			jsExtensionRegistry = buildJavascript(caw.toCharArray(), webBundles);
		} catch (IOException ex) {
			//TODO: Throw internal server exception here
		}
		return jsExtensionRegistry;
	}
	
	/**
	 * Each module map is shallow-cloned so that adding the "l" flag does not change the shared
	 * cssModules list. A module whose "u" value is among the CSS URIs gathered for this request is
	 * marked loaded. The cast requires every module map to be a HashMap.
	 */
	private static byte[] buildCSSDependencyMap(List<Map<String, Object>> cssModules, List<String> loadedCSSList, boolean debug) {
		byte[] cssBytes = null;
		List<Map<String, Object>> cssModulesToSend = new ArrayList<Map<String, Object>>();
		try {
			for (Map<String, Object> cssModule : cssModules) {
				Map<String, Object> cssModuleToSend = (Map<String, Object>)((HashMap)cssModule).clone();
				
				// if the css module is one that has already been loaded
				// then set the flag to disable the module
				String uri = (String)cssModuleToSend.get("u"); //$NON-NLS-1$
				if (loadedCSSList.contains(uri)) {
					cssModuleToSend.put("l", Boolean.TRUE); //$NON-NLS-1$
				}
				cssModulesToSend.add(cssModuleToSend);
			}
			StringWriter jsStringBuf = new StringWriter();
			jsStringBuf.write(new StringBuilder()
			.append("dojo.provide(\"net.galbenia.ajax._cssModuleMap\");").append(System.getProperty("line.separator")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			jsStringBuf.write("net.galbenia.ajax._cssModuleMap = eval("); //$NON-NLS-1$
			JSONSerializer.serialize(jsStringBuf, cssModulesToSend, false);
			jsStringBuf.write(new StringBuilder()
			.append(");").append(System.getProperty("line.separator")).append(System.getProperty("line.separator")).toString());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			cssBytes = jsStringBuf.toString().getBytes("utf-8"); //$NON-NLS-1$
		} catch (IOException ex) {
			//TODO: Throw internal server exception here
		}
		
		return cssBytes;
	}
	
	/**
	 * Together these produce lines such as dojo.registerModulePath("foo", "../foo"); for a bundle
	 * alias foo.
	 */
	private static final String DOJO_REGISTER_MODULE_PATH = "dojo.registerModulePath("; //$NON-NLS-1$
	private static final char QUOTE = '"';
	private static final String ARG_SEPARATOR = "\", \""; //$NON-NLS-1$
	private static final String PATH_PREFIX = "../"; //$NON-NLS-1$
	private static final String CLOSING = "\");\n"; //$NON-NLS-1$
	private static final String LINE_SEPARATOR = "line.separator"; //$NON-NLS-1$
	
	/**
	 * An attribute value starting with '%' names a translation variable: "%title" in namespace n
	 * adds "title" to n's list. Empty values fail the length test and are skipped, a name seen
	 * twice is appended twice, and child elements are handled recursively with the same namespace.
	 */
	private static void collectTranslationVars(String namespace, Map<String, Object> configElement, Map<String, List<String>> translationVarsMap){
		// TODO: Validate the extension string value
		Map<String, String> attributes = (Map<String, String>)configElement.get("attributes"); //$NON-NLS-1$
		for (String attrName : attributes.keySet()){
			String value = attributes.get(attrName);
			if (value.length() > 0 && value.charAt(0) == '%'){
				List<String> translationVarList = translationVarsMap.get(namespace);
				if (translationVarList == null){
					translationVarList = new ArrayList<String>();
					translationVarsMap.put(namespace, translationVarList);
				}
				translationVarList.add(value.substring(1));
			}
		}
		List<Map<String, Object>> childConfigElements = (List<Map<String, Object>>)configElement.get("children"); //$NON-NLS-1$
		for (Map<String, Object> childConfigElement : childConfigElements) {
			collectTranslationVars(namespace, childConfigElement, translationVarsMap);
		}
	}
	
	/**
	 * Emits, in order, a module path for "doh", one module path per bundle alias, and then the
	 * registry JSON assigned through eval to _extensionRegistryData. An IOException leaves the
	 * result null.
	 */
	public static byte[] buildJavascript(char[] registry, IWebBundle[] webBundles) {
			byte[] bytes = null;
			try {
				CharArrayWriter jsStringBuf = new CharArrayWriter();
				jsStringBuf.write(new StringBuilder()
				.append("// registering web modules").append(System.getProperty("line.separator")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
				// first, register the DOH module path
				jsStringBuf.write(new StringBuilder() 
				.append(DOJO_REGISTER_MODULE_PATH).append(QUOTE).append("doh").append(ARG_SEPARATOR).append(PATH_PREFIX).append("doh").append(CLOSING).toString());
				
				// register a module path for each web bundle
				for (IWebBundle webBundle: webBundles) {
					StringBuilder sb = new StringBuilder().append(DOJO_REGISTER_MODULE_PATH).append(QUOTE)
					.append(webBundle.getAlias()).append(ARG_SEPARATOR).append(PATH_PREFIX).append(webBundle.getAlias()).append(CLOSING);
					jsStringBuf.write(sb.toString());
				}
				jsStringBuf.write(System.getProperty("line.separator")); //$NON-NLS-1$
				jsStringBuf.write(new StringBuilder()
				.append("// extension registry data (web client subset)").append(System.getProperty("line.separator")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
				jsStringBuf.write(new StringBuilder()
				.append("dojo.provide(\"net.galbenia.ajax._extensionRegistryData\");").append(System.getProperty("line.separator")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
				jsStringBuf.write("net.galbenia.ajax._extensionRegistryData = eval("); //$NON-NLS-1$
				jsStringBuf.write(registry, 0, registry.length);
				
				jsStringBuf.write(new StringBuilder()
				.append(");").append(System.getProperty("line.separator")).append(System.getProperty("line.separator")).toString());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				jsStringBuf.write(System.getProperty("line.separator")); //$NON-NLS-1$
				bytes = jsStringBuf.toString().getBytes("utf-8"); //$NON-NLS-1$
			} catch (IOException ex) {
				//TODO: Throw internal server exception here
			}
			
		return bytes;
	}
	
	/**
	 * The locale's string form keys the cache. On a miss, each bundle gets an entry under its
	 * namespace holding only the variables whose localized text exists, so a namespace without
	 * variables or texts maps to an empty object. The result is wrapped as a _translationVarData
	 * assignment and encoded as UTF-8.
	 */
	private byte[] getTranslationVarValues(Locale locale, boolean debug){
		
		logger.trace(new StringBuilder().append("Get translation values for locale [").append(locale).append(']').toString()); //$NON-NLS-1$
		
		byte[] translationVarValues = new byte[0];
		Map<String, Map<String, String>> translationVars = (Map<String, Map<String, String>>)this.translationVarsCache.get(locale.toString());

		if (translationVars == null){
			logger.debug(new StringBuilder().append("Translation values for locale [").append(locale).append("] are not currently cached").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			translationVars = new HashMap<String, Map<String, String>>();

			for (IWebBundle webBundle : this.webBundles) {
				IInternalWebBundle internalWebBundle = frameworkContext.createInternalWebBundle(webBundle);
				Properties localizationProperties = internalWebBundle.getLocaleMessages(locale);
				Map<String, String> json = new HashMap<String, String>();
				translationVars.put(webBundle.getNamespace(), json);
				List<String> varNames = translationVarsMap.get(webBundle.getNamespace());
				if (varNames != null){
					for (Iterator<String> nameIterator = varNames.iterator(); nameIterator.hasNext();){
						String varName = nameIterator.next();
						String value = localizationProperties.getProperty(varName); 
						if (value != null){
							logger.trace(new StringBuilder().append("adding value [").append(value).append("] for var [").append(varName).append("] in namespace [").append(webBundle.getNamespace()).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							json.put(varName, value);
						}
					}
				}	
			}
			// The entry stays until the next registry rebuild clears the whole cache.
			this.translationVarsCache.put(locale.toString(), translationVars);
		}
		
		StringWriter sw = new StringWriter();
		try {
			JSONSerializer.serialize(sw, translationVars, debug);
		} catch (Exception e) {
			//TODO: Throw internal server exception here
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("dojo.provide(\"net.galbenia.ajax._translationVarData\");\n"); //$NON-NLS-1$
		sb.append("net.galbenia.ajax._translationVarData = eval("); //$NON-NLS-1$
		sb.append(sw.toString());
		sb.append(");\n"); //$NON-NLS-1$
		
		try {
			translationVarValues = sb.toString().getBytes("utf-8"); //$NON-NLS-1$
		} catch (Exception e) {
			//TODO: Throw internal server exception here
		}
		
		return translationVarValues;
	}
	
	/**
	 * Encodes a string using escaped sequences for use in eval statements
	 * @param value String to escape
	 * @param sourceURL Source URL written before and after the encoded string
	 * @param sb A StringBuffer to write the encoded string
	 */
	private void writeEvalString(String value, String sourceURL, StringBuffer sb){
		sb.append('"');

		sb.append("\\n//"); //$NON-NLS-1$
		sb.append("\\n//@ sourceURL="); //$NON-NLS-1$
		sb.append(sourceURL);
		sb.append("\\n");
		
		char[] chars = value.toCharArray();
		for (int i=0; i<chars.length; i++){
			char c = chars[i];
			switch (c){
				case 0 : sb.append("\\0"); break;			//null	 //$NON-NLS-1$
				case '\t': sb.append("\\t"); break;			//tab	 //$NON-NLS-1$
				case '\n': sb.append("\\n"); break;			//new line	 //$NON-NLS-1$
				case '\b': sb.append("\\b"); break;			//backspace	 //$NON-NLS-1$
				case '\f': sb.append("\\f"); break;			//formfeed	 //$NON-NLS-1$ 
				case '\r': sb.append("\\r"); break;			//carriage return //$NON-NLS-1$		
				case '\"': sb.append("\\\""); break;		//escaped double quote	 //$NON-NLS-1$
				case '\'': sb.append("\\'"); break;			//escaped single quote	 //$NON-NLS-1$
				case '\\': sb.append("\\\\"); break;		//escaped backslash  //$NON-NLS-1$
				case 0x0B: sb.append("\\v"); break;			//vertical tab //$NON-NLS-1$
				default:
					if (c>=32 && c<=126)
						sb.append(c);
					else if (c<255){
						sb.append("\\x");
						sb.append(rightAlignedZero(Integer.toHexString((int)c), 2));
					}
					else {
						sb.append("\\u");
						sb.append(rightAlignedZero(Integer.toHexString((int)c), 4));
					}
					break;
			}
		}
		
		sb.append("\\n//@ sourceURL="); //$NON-NLS-1$
		sb.append(sourceURL);
		sb.append("\\n");
		
		sb.append('"');
	}
	
	/**
	 * Pads on the left with zeros up to len, so ("a", 2) gives "0a". A string already len long or
	 * longer is returned unchanged.
	 */
	private String rightAlignedZero(String s, int len){
		if (len == s.length()) return s;
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < len){
			sb.insert(0, '0');
		}
		return sb.toString();
	}
}
