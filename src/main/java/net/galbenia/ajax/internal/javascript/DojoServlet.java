package net.galbenia.ajax.internal.javascript;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DojoServlet extends HttpServlet {
	
	private static final String DEBUG = "debug";
	private static final String PUBLIC_MAX_AGE_31536000 = "public, max-age=31536000";
	private static final String PAGE_ID = "pageId";

	private static final long serialVersionUID = 1L;
	
	private byte[] uncompressedJavascript = null;
	private byte[] debugDependencyGraph = null;
	private Map pageDojoJavaScriptMap = new Hashtable();
	
	private Object lock = new Object();
	
	/**
	 * Constructs a new instance of the servlet to return Dojo tookit
	 * resources.
	 * @param coreDojoJavaScript Contents of the core Dojo JavaScript 
	 * @param debugDependencyGraph The dependency graph to return in debug scenarios
	 */
	public DojoServlet(byte[] coreDojoJavaScript, byte[] debugDependencyGraph) throws IOException {
		setCoreDojoJavaScript(coreDojoJavaScript);
		this.debugDependencyGraph = debugDependencyGraph;
	}
	
	/**
	 * Adds page JavaScript to the servlet
	 * @param pageId The id of the page being added
	 * @param bytes The content of the page JavaScript to be added
	 * @param localeModuleArray locale modules required in the environment
	 */
	public void addPageDojoJavaScript(String pageId, byte[] bytes, JavaScriptLocaleModule[] localeModuleArray) throws IOException {
		PageDojoJavaScript pageDojoJavaScript = new PageDojoJavaScript();

		pageDojoJavaScript.javascript = bytes;
		pageDojoJavaScript.localeModuleArray = localeModuleArray;

		synchronized(lock) {
			pageDojoJavaScriptMap.put(pageId, pageDojoJavaScript);
		}
	}
	
	/**
	 * Removes page JavaScript from the servlet
	 * @param pageId The id of the page being removed
	 */
	public void removePageDojoJavaScript(String pageId) {
		synchronized(lock) {
			pageDojoJavaScriptMap.remove(pageId);
		}
	}
	
	/**
	 * Sets the core Dojo JavaScript
	 * @param coreDojoJavaScript Contents of the core Dojo JavaScript 
	 */
	void setCoreDojoJavaScript(byte[] coreDojoJavaScript) {
		synchronized(lock) {
			this.uncompressedJavascript = coreDojoJavaScript;
		}

	}

	
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String locale = null;
		PageDojoJavaScript pageDojoJavaScript = null;
		String pageId = request.getParameter(PAGE_ID);
		
		if(pageId != null) {
			synchronized(lock) {
				pageDojoJavaScript = (PageDojoJavaScript)pageDojoJavaScriptMap.get(pageId);
			}
		}
		
		// Check if the receiving ends accepts gzip
		String acceptEncoding = request.getHeader("Accept-Encoding");

		boolean compress = false;
		
		if(acceptEncoding != null && acceptEncoding.indexOf("gzip") != -1) {
			compress = true;
		}
		
		response.setContentType("text/javascript");
		
		// The body depends on gzip and on the browser locale, so shared caches must keep them apart
		response.setHeader("Vary", "Accept-Encoding, Accept-Language");
		
		if(compress) {
			response.setHeader("Content-Encoding", "gzip");
		}

		// Cache it for a full year
		Calendar rightNow = Calendar.getInstance();
		rightNow.add(Calendar.YEAR, 1); 
		response.setDateHeader("Expires", rightNow.getTimeInMillis());
		
		response.setHeader("Cache-Control", PUBLIC_MAX_AGE_31536000);
		
		boolean inDebugMode = Boolean.valueOf(request.getParameter(DEBUG)).booleanValue();

		OutputStream responseStream = response.getOutputStream();

		OutputStream os = null;
		GZIPOutputStream gzos = null;
		
		if(compress) {
			// If so, compress the streams
			gzos = new GZIPOutputStream(responseStream);
			os = gzos;
		} else {
			os = responseStream;
		}
		
		// Always return dojo.js
		synchronized(lock) {
			os.write(this.uncompressedJavascript);
		}

		// Set the dojo.locale and djConfig.locale
		locale = request.getLocale().toString().toLowerCase();
		locale = locale.replace('_', '-');

		byte[] localeDefinition = new String("dojo.locale = djConfig.locale = \"" + locale + "\";\n").getBytes();
		os.write(localeDefinition);
		
		// Only return the page JavaScript if we are not in dojo.js debug mode
		if(pageDojoJavaScript != null && inDebugMode == false) {
			for(int i = 0;i < pageDojoJavaScript.localeModuleArray.length;i++) {
				os.write(pageDojoJavaScript.localeModuleArray[i].getContent(request.getLocale().toString()));
			}

			os.write(pageDojoJavaScript.javascript);
		} else if (inDebugMode == true) {
			os.write(this.debugDependencyGraph);
		}
		
		if(gzos != null) {
			gzos.close();
		}
	}
	
	/**
	 * Internal class for storing page dojo javascript
	 *
	 */
	public class PageDojoJavaScript {
		public byte[] javascript = null;
		public JavaScriptLocaleModule[] localeModuleArray = null;
	}

}
