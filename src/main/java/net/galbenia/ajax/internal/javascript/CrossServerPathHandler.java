/*
 * Serves cross-server requests in three ways. With no action segment, it lists every registered
 * web bundle's alias, namespace and version as plain text or JSON. The "loadmodule" action streams
 * a JavaScript module with its not-yet-loaded dependencies and their locale bundles, and "loadcss"
 * returns a JSON list of CSS the client lacks. Both load actions read the client's already-loaded
 * names as a JSON array from the request body, and both answer 304 once If-Modified-Since reaches
 * the handler's start time. The bundle map and the listing built from it are shared with the
 * add/remove listener callbacks and guarded by one lock.
 */
package net.galbenia.ajax.internal.javascript;

import com.ibm.sistdase.json.JSONParser;
import com.ibm.sistdase.json.JSONSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.internal.IWebBundleListener;
import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.debug.DebugUtility;
import net.galbenia.ajax.internal.style.CSSDependencyGraph;
import net.galbenia.ajax.internal.style.CSSModule;
import net.galbenia.ajax.model.IWebBundle;
import net.galbenia.ajax.utils.JazzAjaxFrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles requests under the "/_cross-server" path
 */
public class CrossServerPathHandler implements WebBundlePathHandler, IWebBundleListener {
	
	private static Log logger = LogFactory.getLog(CrossServerPathHandler.class);
	
	private static final String TEXT_PLAIN = "text/plain";
	private static final String TEXT_JSON = "text/json";

	private static final String UTF_8 = "utf-8";

	private static final String ACCEPT = "Accept";
	
	private final static String CROSS_SERVER_PATH = "/_cross-server";
	
	/**
	 * Appended to the client's loaded-module list on every loadmodule request, so these modules
	 * are treated as already present and never sent.
	 */
	private final static String[] ignoredModules = {
		"dojox.collections._base", "dojox.collections.ArrayList",
		"dojox.collections.Dictionary"
	};
	
	private JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer = null;
	private CSSDependencyGraph cssDependencyGraph = null;
	private IJazzAjaxFrameworkContext frameworkContext = null;
	private JAFConfiguration jafConfiguration = null;
	/**
	 * Listing rebuilt from webBundleMap by updateWebBundleInfo; each entry holds alias, namespace
	 * and version.
	 */
	private List<Map<String,Object>> webBundleInfoList = null;
	/**
	 * Keyed by namespace, so a later bundle with the same namespace replaces the earlier one.
	 */
	private Map<String,IInternalWebBundle> webBundleMap = null;
	/**
	 * Guards webBundleMap and webBundleInfoList between request threads and listener callbacks.
	 */
	private Object lock = new Object();
	/**
	 * Cutoff for conditional requests: content counts as unchanged for any If-Modified-Since at or
	 * after this moment.
	 */
	protected long startupTime = 0;
	
	public CrossServerPathHandler(IJazzAjaxFrameworkContext frameworkContext, 
			JavaScriptDependencyAnalyzer javaScriptDependencyAnalyzer, 
			CSSDependencyGraph cssDependencyGraph,
			IInternalWebBundle[] dojoWebBundles, 
			JAFConfiguration jafConfiguration) {
		this.frameworkContext = frameworkContext;
		this.javaScriptDependencyAnalyzer = javaScriptDependencyAnalyzer;
		this.cssDependencyGraph = cssDependencyGraph;
		this.jafConfiguration = jafConfiguration;
		startupTime = System.currentTimeMillis();
		webBundleMap = new HashMap<String,IInternalWebBundle>();
		for(IInternalWebBundle dojoWebBundle : dojoWebBundles){
			webBundleMap.put(dojoWebBundle.getNamespace(), dojoWebBundle);
		}
		// Builds the first listing, so a request arriving before any listener callback still finds
		// a non-null list.
		updateWebBundleInfo();
	}

	public void handlePathRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String[] segments = JazzAjaxFrameworkUtils.getSegments(request.getPathInfo());
		// segments[1] picks the action and segments[2] the module. An unknown action, or a missing
		// module name, writes nothing; only a path with a single segment gets the listing.
		if(segments.length > 1){
			if(segments[1].equals("loadmodule") && segments.length > 2){
				String moduleName = segments[2];
				handleLoadModule(moduleName, request, response);
			} else if(segments[1].equals("loadcss") && segments.length > 2){
				String moduleName = segments[2];
				handleLoadCSS(moduleName, request, response);
			}
		} else {
			String acceptHeader = request.getHeader(ACCEPT);
			response.setCharacterEncoding(UTF_8);
			boolean returnJson = false;
			if(acceptHeader != null && acceptHeader.equals(TEXT_JSON)){
				response.setContentType(TEXT_JSON);
				returnJson = true;
			} else {
				response.setContentType(TEXT_PLAIN);
			}
			// Held while writing, so a concurrent add or remove cannot swap the list in the middle
			// of the output.
			synchronized(lock) {
				if(!returnJson){
					for(Map<String,Object> webBundleInfo : webBundleInfoList){
						// HashMap key order is not fixed, so within a bundle "namespace = ..." may
						// come before "alias = ...".
						for(String key : webBundleInfo.keySet()){
							Object value = webBundleInfo.get(key);
							response.getWriter().write(key);
							response.getWriter().write(" = ");
							response.getWriter().write(value.toString());
							response.getWriter().write("\n");
						}
					}
				} else {
					JSONSerializer.serialize(response.getWriter(), webBundleInfoList, true);
				}
			}
		}
	}

	/**
	 * Prefix test, so any path beginning with "/_cross-server" is claimed, including sub-paths
	 * such as "/_cross-server/loadmodule/x".
	 */
	public boolean isPathHandled(String path) {
		if(path.startsWith(CROSS_SERVER_PATH))
			return true;
		return false;
	}

	/**
	 * Each bundle is wrapped by the framework context and stored by namespace, replacing one with
	 * the same namespace; the listing is then rebuilt under the same lock.
	 */
	public void webBundlesAdded(IWebBundle... webBundles) {
		synchronized(lock){
			for(IWebBundle webBundle : webBundles){
				webBundleMap.put(webBundle.getNamespace(), frameworkContext.createInternalWebBundle(webBundle));
			}
			updateWebBundleInfo();
		}
	}

	/**
	 * Removal is by namespace; a namespace not in the map changes nothing, and the listing is
	 * rebuilt either way.
	 */
	public void webBundlesRemoved(IWebBundle... webBundles) {
		synchronized(lock){
			for(IWebBundle webBundle : webBundles){
				webBundleMap.remove(webBundle.getNamespace());
			}
			updateWebBundleInfo();
		}
	}

	@SuppressWarnings("unchecked")
	private void updateWebBundleInfo() {
		webBundleInfoList = new ArrayList<Map<String,Object>>();
		// Rebuilt as a new list, never modified in place, and after the constructor only while the
		// lock is held, so a listing request never reads a half-built list.
		for(String namespace : webBundleMap.keySet()){
			IInternalWebBundle webBundle = webBundleMap.get(namespace);
			Map<String,Object> webBundleInfo = new HashMap<String,Object>();
			webBundleInfo.put("alias", webBundle.getAlias());
			webBundleInfo.put("namespace", webBundle.getNamespace());
			// Version is the bundle's version hash code, boxed as an Integer.
			webBundleInfo.put("version", new Integer(webBundle.getVersionHashCode()));
			webBundleInfoList.add(webBundleInfo);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleLoadModule(String moduleName, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Checked before the body is read; a 304 answer ends the request with no body.
		if(setLastModifiedHeader(request, response)){
			return;
		}
		// The request body is a JSON array of module names the client already has; the ignored
		// modules are added to this same list below.
		List<String>loadedJS = (List<String>)JSONParser.parse(request.getReader());
		JavaScriptModule module = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(moduleName);
		// An unknown module name leaves the response empty, with the default status.
		if(module != null){
			response.setContentType("text/javascript");
			String acceptEncoding = request.getHeader("Accept-Encoding");
			boolean compress = false;
			if(acceptEncoding != null && acceptEncoding.indexOf("gzip") != -1){
				compress = true;
			}
			// Set before getOutputStream and any write, because headers cannot change once the
			// response is committed.
			if(compress)
				response.setHeader("Content-Encoding", "gzip");
			
			boolean debug = DebugUtility.isDebugEnabled(request);
			if(!debug){
				//Always set debugDojo=true to see the source file
				String strDebugDojo = request.getParameter("debugDojo");
				if(strDebugDojo != null && strDebugDojo.equalsIgnoreCase(String.valueOf(true))){
					debug = true;
				}
			}
			OutputStream responseStream = response.getOutputStream();
			OutputStream os = null;
			GZIPOutputStream gzos = null;
			if(compress){
				gzos = new GZIPOutputStream(responseStream);
				os = gzos;
			} else {
				os = responseStream;
			}
			
			List<String> fullDependencyList = new ArrayList<String>();
			for(String ignoredModule : ignoredModules){
				loadedJS.add(ignoredModule);
			}
			// Collects URIs in load order, dependencies before dependents, each once, leaving out
			// modules the client reported.
			findDependencies(module, fullDependencyList, loadedJS, new ArrayList<Integer>());

			// Each locale bundle is written at most once per response, even when several modules
			// share it, and always just before the first module that needs it.
			List<LocaleId> localeIdsSeen = new ArrayList<LocaleId>();
			for(Iterator<String> itr = fullDependencyList.iterator(); itr.hasNext();){
				String uri = itr.next();
				module = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByURI(uri);
				if(module.hasLocaleDependencies()){
					for(Iterator<LocaleId> itr2 = module.getLocaleDependencies(); itr2.hasNext();){
						LocaleId localeId = itr2.next();
						if(!localeIdsSeen.contains(localeId)){
							JavaScriptLocaleModule localeModule = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findLocaleModule(localeId);
							// The request's preferred locale, e.g. "en_US", is used only when the
							// LocaleId names no locale itself.
							os.write(localeModule.getContent(request.getLocale().toString(), debug));
							localeIdsSeen.add(localeId);
						}
					}
				}
				os.write(module.getContent(debug, true));
			}
			// close() writes the gzip trailer and releases the compressor; leaving it out gives the
			// client a truncated gzip body.
			if(gzos != null)
				gzos.close();
		}
	}
	
	/**
	 * Post-order walk: dependencies go into dependencyURIs before the module itself. seen holds graph indexes,
	 * so cycles and shared dependencies are visited only once.
	 */
	private void findDependencies(JavaScriptModule module, List<String>dependencyURIs, List<String>alreadyLoadedModules, List<Integer>seen){
		for(Iterator<JavaScriptModule> itr = module.getDependencies(); itr.hasNext();){
			JavaScriptModule dependency = itr.next();
			// seen stops revisits of modules whose URIs never enter the list, such as modules the
			// client already has.
			if(!dependencyURIs.contains(dependency.getURI()) && !seen.contains(dependency.getIndex())){
				seen.add(dependency.getIndex());
				findDependencies(dependency, dependencyURIs, alreadyLoadedModules, seen);
			}
		}
		// An already-loaded module is left out itself, but its dependencies were still walked
		// above. Example: A needs B and C, B needs C, nothing is loaded. C is added inside B's
		// walk and skipped at A's level because its URI is present, giving [C, B, A]. With B
		// loaded, the result is [C, A].
		if(!alreadyLoadedModules.contains(module.getModuleName())){
			logger.debug(new StringBuilder("Adding dependency[").append(module.getModuleName()).append("] to cross server list").toString());
			dependencyURIs.add(module.getURI());
		} else {
			logger.debug(new StringBuilder("Dependency [").append(module.getModuleName()).append("] is already loaded on cross client").toString());
		}
	}
	
	@SuppressWarnings("unchecked")
	private void handleLoadCSS(String moduleName, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(setLastModifiedHeader(request, response)){
			return;
		}
		List<String>loadedCSS = (List<String>)JSONParser.parse(request.getReader());
		// urlprefix comes from the query; the WebUI prefix path is appended to it below, before it
		// is passed to CSS content generation.
		String urlPrefix = request.getParameter("urlprefix");
		boolean debug = DebugUtility.isDebugEnabled(request);
		if(!debug){
			//Always set debugDojo=true to see the source file
			String strDebugDojo = request.getParameter("debugDojo");
			if(strDebugDojo != null && strDebugDojo.equalsIgnoreCase(String.valueOf(true))){
				debug = true;
			}
		}
		JavaScriptModule module = javaScriptDependencyAnalyzer.getJavaScriptDependencyGraph().findByModuleName(moduleName);
		if(module != null){
			//Append WebUI prefix
			urlPrefix = new StringBuilder(String.valueOf(urlPrefix)).append(jafConfiguration.getWebUIPrefixPath()).toString();
			response.setContentType(TEXT_JSON);
			String acceptEncoding = request.getHeader("Accept-Encoding");
			boolean compress = false;
			if(acceptEncoding != null && acceptEncoding.indexOf("gzip") != -1){
				compress = true;
			}
			if(compress)
				response.setHeader("Content-Encoding", "gzip");
			List<Map<String,Object>> jsonCSSResources = new ArrayList<Map<String,Object>>();
			for(String cssURI : module.getAllCssURIs()){
				//Only send the CSS back on the cross server if the CSS is not currently loaded
				//on the current window
				if(!loadedCSS.contains(cssURI)){
					CSSModule cssModule = cssDependencyGraph.findModule(cssURI);
					Map<String,Object> jsonCSSResource = new HashMap<String,Object>();
					// Entry keys: rc holds the total rule count, c the CSS text, and u the
					// module's dependency URIs followed by its own full URI.
					jsonCSSResource.put("rc", new Integer(cssModule.getTotalRuleCount()));
					jsonCSSResource.put("c", cssModule.getContent(debug, urlPrefix, new ArrayList<>()));
					List<String>uris = cssModule.getDependencyURIs();
					uris.add(cssModule.getFullUri());
					jsonCSSResource.put("u", uris);
					jsonCSSResources.add(jsonCSSResource);
				}
			}
			OutputStream responseStream = response.getOutputStream();
			OutputStream os = null;
			GZIPOutputStream gzos = null;
			if(compress){
				gzos = new GZIPOutputStream(responseStream);
				os = gzos;
			} else {
				os = responseStream;
			}
			// The writer is not flushed before close(), so any output it still buffers can miss
			// the gzip stream.
			JSONSerializer.serialize(new OutputStreamWriter(os, UTF_8), jsonCSSResources, true);
			if(gzos != null)
				gzos.close();
		}
	}
	
	/**
	 * getDateHeader returns -1 when the header is absent, which is below any startup time.
	 * Example: with startup at 1000 and a header of 1500, the result is 304 and true. With no
	 * header, Last-Modified is set to now and false is returned, so a later request carrying that
	 * date gets 304 until a restart.
	 */
	private boolean setLastModifiedHeader(HttpServletRequest request, HttpServletResponse response){
		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		if(ifModifiedSince >= startupTime){
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return true;
		} else {
			response.setDateHeader("Last-Modified", System.currentTimeMillis());
			return false;
		}
	}
}
