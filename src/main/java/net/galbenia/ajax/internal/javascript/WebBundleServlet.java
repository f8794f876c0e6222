/*
 * Serves the files and JavaScript modules of one web bundle over HTTP. service first offers the
 * path to optional path handlers. It then looks the path up in the dependency graph, first as
 * given and then prefixed with the bundle namespace. A module is sent with its locale bundles and
 * any dependencies named in the dep parameter, with one-year caching headers. Debug requests and
 * plain files are read from the provider, may be gzip-compressed, and are answered with 304 when
 * unchanged. Fetched files are kept in a cache of at most 50 entries that all request threads
 * share.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.framework.IInternalWebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebBundleServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(WebBundleServlet.class);

    /**
     * Holds a resource's uncompressed bytes and the modification time reported by its
     * URLConnection. A lastModified of 0 (unknown) disables 304 answers for that entry.
     */
    class ResourceData {
    	public long lastModified = 0;
    	public byte[] data;
    }

    /**
     * Checked after each put, so the cache never keeps more than 50 entries.
     */
    private static int MAX_ENTRIES = 50;

    private static final String IMAGE_MIMETYPE_PREFIX = "image";
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    private static final String DEP = "dep"; //$NON-NLS-1$

    /**
     * 31536000 seconds is 365 days, matching the Expires header set one year ahead.
     */
    private static final String PUBLIC_MAX_AGE_31536000 = "public, max-age=31536000"; //$NON-NLS-1$

	private JavaScriptDependencyGraph javaScriptDependencyGraph = null;

	private IInternalWebBundle provider = null;

	/**
	 * Shared by all request threads; every access synchronizes on the map itself.
	 */
	private Map<String, ResourceData> resourceCache = null;

	/**
	 * Null when the two-argument constructor is used, which skips handler dispatch.
	 */
	private WebBundlePathHandler[] pathHandlers = null;

	public WebBundleServlet(JavaScriptDependencyGraph javaScriptDependencyGraph, IInternalWebBundle provider) {
		this(javaScriptDependencyGraph, provider, null);
	}

	public WebBundleServlet(JavaScriptDependencyGraph javaScriptDependencyGraph, final IInternalWebBundle provider, WebBundlePathHandler[] pathHandlers) {
		super();
		this.javaScriptDependencyGraph = javaScriptDependencyGraph;
		this.provider = provider;
		this.pathHandlers = pathHandlers;
		// Read once here for the trace messages written when the cache evicts an entry.
		final String traceNamespace = provider.getNamespace();
        this.resourceCache = new LinkedHashMap<String, ResourceData>() {

            private static final long serialVersionUID = 1L;

            // LinkedHashMap calls this after every put. The map is insertion-ordered, so returning
            // true drops the entry added earliest: the 51st put evicts the first file cached, even
            // if it was read a moment ago.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ResourceData> eldest) {
            	if (logger.isTraceEnabled()) {
            		ResourceData resource = eldest.getValue();
            		String uri = eldest.getKey();
					if (size() > MAX_ENTRIES) {
						logger.trace(new StringBuilder("Removing [").append(uri).append("] from [").append(traceNamespace).append("] cache. size [").append(resource.data.length).append("]").toString());
					}
				}
                if (size() > MAX_ENTRIES) {
                	return true;
                }
                return false;
            }
        };
	}

	/**
	 * Handlers are tried in array order, and the first whose isPathHandled returns true owns the
	 * whole response.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		// The bare servlet mapping has no path info; it is served as the empty path.
		if (pathInfo == null) {
			pathInfo = EMPTY_STRING;
		}
		if (this.pathHandlers != null) {
			for (WebBundlePathHandler pathHandler : this.pathHandlers) {
				if (pathHandler.isPathHandled(pathInfo)) {
					pathHandler.handlePathRequest(request, response);
					return;
				}
			}
		}
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing parameter
		// means false.
		boolean isDebug = Boolean.valueOf(request.getParameter("debug")); //$NON-NLS-1$
		boolean debugDojo = Boolean.valueOf(request.getParameter("debugDojo")); //$NON-NLS-1$
		JavaScriptModule module = this.javaScriptDependencyGraph.findByURI(pathInfo);
		// Retries with the namespace prefixed: namespace "foo" and path "/bar.js" give
		// "/foo/bar.js".
		if (module == null) {
			StringBuffer sb = new StringBuffer();
			sb.append('/');
			sb.append(this.provider.getNamespace());
			sb.append(pathInfo);
			module = this.javaScriptDependencyGraph.findByURI(sb.toString());
		}
		String acceptEncoding = request.getHeader("Accept-Encoding"); //$NON-NLS-1$
		boolean compress = false;
		// Compression is enabled by any Accept-Encoding value that contains the text gzip.
		if (acceptEncoding != null) {
			if (acceptEncoding.indexOf("gzip") != -1) { //$NON-NLS-1$
				compress = true;
			}
		}

		// Debug requests skip straight to the raw file. writeBundleResource falls back to the
		// module only when no file exists.
		if (module != null && !isDebug) {
			writeJavascriptResource(pathInfo, module, request, response, compress, debugDojo, isDebug);
		}
		else {
			writeBundleResource(pathInfo, request, response, compress, isDebug, module);
		}
	}

	/**
	 * Writes the dep dependencies first, then the module's own locale bundles, then the module, so
	 * that code it needs is defined before it runs. Unresolved placeholders are answered with 500.
	 */
	private void writeJavascriptResource(String pathInfo, JavaScriptModule module, HttpServletRequest request, HttpServletResponse response, boolean compress, boolean debugDojo, boolean isDebug) throws ServletException, IOException {
		if (module.isPlaceholder()) {
			String msg = new StringBuilder("Module [").append(module.getModuleName()).append("] is a placeholder and has not yet been resolved").toString();
			logger.error(msg);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
			return;
		}

		Locale browserLocale = request.getLocale();
		logger.trace(new StringBuilder("browser locale is [").append(browserLocale.toString()).append("]").toString());

		response.setContentType("text/javascript"); //$NON-NLS-1$
		// The body depends on gzip and on the browser locale, so shared caches must keep them apart.
		response.setHeader("Vary", "Accept-Encoding, Accept-Language"); //$NON-NLS-1$ //$NON-NLS-2$

		Calendar rightNow = Calendar.getInstance();
		rightNow.add(Calendar.YEAR, 1);

		// Both headers let browsers and proxies cache the script for a year.
		response.setDateHeader("Expires", rightNow.getTimeInMillis()); //$NON-NLS-1$
		response.setHeader("Cache-Control", PUBLIC_MAX_AGE_31536000); //$NON-NLS-1$

		OutputStream os = null;
		GZIPOutputStream gzos = null;
		// When compressing, every normal exit must call close, or the gzip trailer is never
		// written.
		if (compress) {
			response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
			gzos = new GZIPOutputStream(response.getOutputStream());
			os = gzos;
		} else {
			os = response.getOutputStream();
		}

		// Locale bundles shared by several modules are written only once per response.
		List<LocaleId> localeIdsSeen = new ArrayList<LocaleId>();

		// dep is a run of two-character Base64 codes, each decoded by base64ToInt into a graph
		// index. Its length must be even, since every step reads two characters.
		String queryString = request.getParameter(DEP);

		if (queryString != null) {
			int size = queryString.length();

			try {

				for(int i = 0; i < size; i+=2) {
					int index = Base64Converter.base64ToInt(new StringBuilder().append(queryString.charAt(i)).append(queryString.charAt(i+1)).toString());
					// An index with no module is logged and skipped, and writing carries on with
					// the rest.
					JavaScriptModule dependency = this.javaScriptDependencyGraph.findByIndex(index);

					if (dependency != null && dependency.isPlaceholder()) {
						String msg = new StringBuilder("Dependency Module [").append(dependency.getModuleName()).append("] is a placeholder and has not yet been resolved").toString();
						logger.error(msg);
						// A placeholder dependency aborts the response with 500, possibly after
						// earlier dependencies were already written.
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
						return;
					}

					if (dependency != null && dependency.hasLocaleDependencies()) {
						Iterator<LocaleId> itr = dependency.getLocaleDependencies();
						while(itr.hasNext()) {
							LocaleId localeId = itr.next();
							if (!localeIdsSeen.contains(localeId)) {
								JavaScriptLocaleModule localeModule = this.javaScriptDependencyGraph.findLocaleModule(localeId);
								os.write(localeModule.getContent(browserLocale.toString(), isDebug));
								localeIdsSeen.add(localeId);
							}
						}
					}
					if (dependency != null)
						os.write(dependency.getContent(debugDojo));
					else
						logger.error(new StringBuilder("failed to find dependency [").append(index).append("]").toString());
				}

			} catch (NumberFormatException e) {
				// An invalid code ends the response with 500 and the error text, as a placeholder
				// dependency does.
				String errorMessage = new StringBuilder("Failed to parse 'dep' query parameter into valid Base64 [").append(queryString).append("]").toString();
				logger.error(errorMessage, e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
				return;
			}
		}

		// The module's own locale bundles skip any locales already written for dependencies. This
		// call passes only the locale, not the debug flag.
		if (module.hasLocaleDependencies()) {
			Iterator<LocaleId> itr = module.getLocaleDependencies();
			while(itr.hasNext()) {
				LocaleId localeId = itr.next();
				if (!localeIdsSeen.contains(localeId)) {
					JavaScriptLocaleModule localeModule = this.javaScriptDependencyGraph.findLocaleModule(localeId);
					os.write(localeModule.getContent(browserLocale.toString()));
					localeIdsSeen.add(localeId);
				}
			}
		}

		os.write(module.getContent(debugDojo));

		if(gzos != null) gzos.close();
	}

	/**
	 * Serves a raw resource from the provider, using the cache. A final segment starting with
	 * "/_ver" marks a versioned URL: "/js/app.js/_ver42" serves "/js/app.js" with one-year caching
	 * and no Last-Modified or 304 handling.
	 */
	private void writeBundleResource(String pathInfo, HttpServletRequest request, HttpServletResponse response, boolean compress, boolean isDebug, JavaScriptModule module) throws ServletException, IOException {
		boolean setExpiresHeader = false;
		if(pathInfo.lastIndexOf('/') != -1) {
			String lastSegment = pathInfo.substring(pathInfo.lastIndexOf('/'));
			if(lastSegment.startsWith("/_ver")) { //$NON-NLS-1$
				setExpiresHeader = true;
				pathInfo = pathInfo.substring(0, pathInfo.lastIndexOf('/'));
			}
		}

		// getDateHeader returns -1 when the header is absent, which disables the 304 checks below.
		long ifModifiedSince = request.getDateHeader("If-Modified-Since"); //$NON-NLS-1$

		// The type is resolved from the path without the _ver segment. Unknown types and images
		// are never compressed.
		String mimeType = getServletContext().getMimeType(pathInfo);
		if (mimeType == null) {
			logger.warn(new StringBuilder("Unable to resolve the mimetype of resource [").append(pathInfo).append("]").toString());
			compress = false;
		}
		else if (mimeType.startsWith(IMAGE_MIMETYPE_PREFIX)) {
			compress = false;
		}

		// Whether the body is compressed depends on Accept-Encoding, so shared caches must keep
		// the two answers apart.
		response.setHeader("Vary", "Accept-Encoding"); //$NON-NLS-1$ //$NON-NLS-2$
		OutputStream os = null;
		GZIPOutputStream gzos = null;
		if (compress) {
			response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
			gzos = new GZIPOutputStream(response.getOutputStream());
			os = gzos;
		} else {
			os = response.getOutputStream();
		}

		// The cache key and provider lookup both carry the provider's base prefix; String.valueOf
		// turns a null base into "null".
		pathInfo = new StringBuilder(String.valueOf(this.provider.getBase())).append(pathInfo).toString();

		//  cache lookup
		ResourceData resource = null;
        // get does not reorder an insertion-ordered map, so a hit does not protect an entry from
        // eviction.
        synchronized (this.resourceCache) {
            if(this.resourceCache.containsKey(pathInfo)) {
            	resource = this.resourceCache.get(pathInfo);
            }
        }

        if (resource != null) {
        	if (setExpiresHeader) {
        		Calendar rightNow = Calendar.getInstance();
        		rightNow.add(Calendar.YEAR, 1);

        		response.setDateHeader("Expires", rightNow.getTimeInMillis()); //$NON-NLS-1$
        		response.setHeader("Cache-Control", PUBLIC_MAX_AGE_31536000); //$NON-NLS-1$
			}
        	else {
				// HTTP dates have whole-second precision, so 999 ms of slack is allowed. For
				// example, lastModified 10500 against an If-Modified-Since of 10000 gives 10500 <=
				// 10999, so the answer is 304.
				if(ifModifiedSince > -1 && resource.lastModified > 0 && resource.lastModified <= ifModifiedSince+999) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					logger.trace(new StringBuilder("Resource [").append(pathInfo).append("] has not been modifed. Returning status 304").toString());
					return;
				}

				logger.trace(new StringBuilder("Resource [").append(pathInfo).append("] is cached. Returning with a last modified header set to [").append(resource.lastModified).append(']').toString());

				response.setDateHeader("Last-Modified", resource.lastModified); //$NON-NLS-1$
			}

			if (mimeType != null) {
				response.setContentType(mimeType);
			}

        	// Cached bytes are uncompressed; gzip is applied per response when the client accepts
        	// it.
        	os.write(resource.data);
        	if (gzos != null) gzos.close();

        	return;
        }


		// A null URL leads to the module fallback or a 404.
		URL url = this.provider.getResource(pathInfo);
		if (url != null) {
			URLConnection connection = url.openConnection();
			long lastModified = connection.getLastModified();
			if (setExpiresHeader) {
				Calendar rightNow = Calendar.getInstance();
				rightNow.add(Calendar.YEAR, 1);

				response.setDateHeader("Expires", rightNow.getTimeInMillis()); //$NON-NLS-1$
				response.setHeader("Cache-Control", PUBLIC_MAX_AGE_31536000); //$NON-NLS-1$
			}
			else {
				// Same one-second tolerance as the cached branch, applied to the connection's
				// reported modification time.
				if(ifModifiedSince > -1 && lastModified > 0 && lastModified <= ifModifiedSince+999) {
					// Reading the modification time opened the connection's stream.
					connection.getInputStream().close();
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					logger.trace(new StringBuilder("Resource [").append(pathInfo).append("] has not been modifed. Returning status 304").toString());
					return;
				}

				response.setDateHeader("Last-Modified", lastModified); //$NON-NLS-1$

				logger.trace(new StringBuilder("Resource [").append(pathInfo).append("] is not cached. Returning with a last modified header set to [").append(lastModified).append(']').toString());
			}

			if (mimeType != null) {
				response.setContentType(mimeType);
			}

			// The body is copied to the client and into a memory buffer at the same time, so the
			// whole file is held in memory for the cache.
			InputStream is = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				is = connection.getInputStream();
				byte[] buffer = new byte[8192];
				int bytesRead = is.read(buffer);
				int writtenContentLength = 0;
				while(bytesRead != -1) {
					os.write(buffer,0,bytesRead);
					baos.write(buffer,0,bytesRead);
					writtenContentLength+=bytesRead;
					bytesRead = is.read(buffer);
				}
				if (gzos != null) gzos.close();

				// Debug responses never fill the cache, though the lookup above can still serve
				// them from it.
				if (!isDebug) {
					synchronized (this.resourceCache) {
						// Checked again under the lock because another request may have loaded the
						// same path meanwhile; the first stored copy is kept.
						if (!this.resourceCache.containsKey(pathInfo)) {
							ResourceData newResource = new ResourceData();
							newResource.lastModified = lastModified;
							newResource.data = baos.toByteArray();

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder("Adding [").append(pathInfo).append("] to [").append(this.provider.getNamespace()).append("] cache. size [").append(newResource.data.length).append("]").toString());
							}
				            this.resourceCache.put(pathInfo, newResource);
						}
					}
				}
			}
			finally {
				if ( is != null ) {
					is.close();
				}
			}
		}
		else {
			// Reached only when the provider has no such file. Debug requests for known modules
			// are served as JavaScript with debugDojo off.
			if (isDebug && module != null) {
				//  Fall back to writing the module as a Javascript resource; it opens its own gzip
				//  stream, so the header the unused one wrote is dropped first
				response.resetBuffer();
				writeJavascriptResource(pathInfo, module, request, response, compress, false, isDebug);
			}
			else {
				//  Return a 404
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}

}
