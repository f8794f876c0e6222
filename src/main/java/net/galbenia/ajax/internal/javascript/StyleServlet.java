package net.galbenia.ajax.internal.javascript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.registry.WebUIModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Returns a combined stylesheet containing
 * all stylesheets referenced by the application
 */
public class StyleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log logger = LogFactory.getLog(StyleServlet.class);
	
	private static Pattern urlRefPattern = Pattern.compile("url\\((.*?)\\)");
	
	private static final String CSS_EXTENSION 		= ".css";
	private static final String ALL_CSS 			= '*' + CSS_EXTENSION;
	private static final String TEXT_CSS_MIMETYPE 	= "text/css";
	private static final String DEBUG 				= "debug";
	private static final String PUBLIC_MAX_AGE_31536000 = "public, max-age=31536000";
	private static final String EMPTY_STRING = "";
	private static final String UTF_8 = "utf-8";
	private static final String DOT_DOT_SLASH		= "../";
	private static final String LINE_SEPARATOR	= "line.separator";
	
	/**
	 * The combined raw CSS of all modules
	 */
	private StringBuffer cssBuffer = null;
	
	private WebUIModule[] modules = null;
	
	private BundleContext bundleContext = null;
	
	private Object lock = new Object();

	/**
	 * Constructs a new StyleServlet which
	 * builds a stylesheet based on the
	 * style sheets of the registered application
	 * 
	 * @param modules
	 * @param bundleContext
	 */
	public StyleServlet(WebUIModule[] modules, BundleContext bundleContext) {
		this.modules = modules;
		this.bundleContext = bundleContext;
	
		this.cssBuffer = loadCss();
	}
	
	/**
	 * Adds a module to the model
	 * @param module
	 */
	public void addWebUIModule(WebUIModule module) {
		synchronized(lock) {
			WebUIModule[] newModules = new WebUIModule[this.modules.length + 1];
			
			for(int i = 0;i < this.modules.length;i++) {
				newModules[i] = this.modules[i];
			}
			
			newModules[newModules.length - 1] = module;

			this.modules = newModules;
			
			this.cssBuffer = loadCss();
		}
	}
	
	/**
	 * Removes a module from the model
	 * @param module
	 */
	public void removeWebUIModule(WebUIModule module) {
		synchronized(lock) {
			List modulesToKeep = new ArrayList();
			
			for(int i = 0;i < this.modules.length;i++) {
				if(this.modules[i].namespace.equals(module.namespace) == false) {
					modulesToKeep.add(this.modules[i]);
				}
			}
			
			this.modules = new WebUIModule[modulesToKeep.size()];
			this.modules = (WebUIModule[])modulesToKeep.toArray(this.modules);
			
			this.cssBuffer = loadCss();
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		// Determine the alias of the URI
		String alias = request.getRequestURI().substring(request.getContextPath().length());
		String prefix = EMPTY_STRING;
		int index = -1;
		int slashCount = 0;
		
		// Iterate through any slashes in the alias
		while((index = alias.indexOf('/',index + 1)) != -1) {
			slashCount++;
		}
		
		// Reduce the number of slashes by 1, since the last element in the alias
		// is the 'file-name'
		for(int i = 0;i < slashCount - 1;i++) {
			prefix += DOT_DOT_SLASH;
		}
		
		// Prepend the web/
		prefix += "web/";
		
		// Check if the receiving ends accepts gzip
		String acceptEncoding = request.getHeader("Accept-Encoding");

		boolean compress = false;
		
		if(acceptEncoding != null && acceptEncoding.indexOf("gzip") != -1) {
			compress = true;
		}
		
		response.setContentType(TEXT_CSS_MIMETYPE);
		response.setCharacterEncoding(UTF_8);
		
		// The body depends on gzip, so shared caches must keep the two answers apart
		response.setHeader("Vary", "Accept-Encoding");
		
		if(compress) {
			response.setHeader("Content-Encoding", "gzip");
		}

		// Cache it for a full year
		Calendar rightNow = Calendar.getInstance();
		rightNow.add(Calendar.YEAR, 1); 
		response.setDateHeader("Expires", rightNow.getTimeInMillis());
		
		response.setHeader("Cache-Control", PUBLIC_MAX_AGE_31536000);
		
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
		
		StringBuffer value = new StringBuffer();

		synchronized(lock) {
			// Add Dojo import
			value.append("@import \""+ request.getContextPath()+"/web/" + "dijit/themes/tundra/tundra_all.css\";\n");
	        
			String debug = request.getParameter(DEBUG);
	        
	        if(debug != null && debug.equalsIgnoreCase(String.valueOf(true))) {
	        	value.append(processURLRefs(loadCss(),prefix));
	        } else {
	        	value.append(processURLRefs(cssBuffer, prefix));
	        }
		}
			
        os.write(value.toString().getBytes(UTF_8));
		
		if(gzos != null) {
			gzos.close();
		}
	}
	
	private StringBuffer loadCss() {
		// Create a buffer to hold all the CSS
		StringBuffer css = new StringBuffer();
		
		Bundle bundle = JavaScriptUtils.getBundle("org.dojotoolkit", this.bundleContext);

		// Iterate through all namespaces
		for(int i = 0;i < this.modules.length;i++) {
			URL cssUrl = null;
			
			// If the module declares a CSS URL, read that file
			if(this.modules[i].cssUrl != null) {
				bundle = JavaScriptUtils.getBundle(this.modules[i].namespace, bundleContext);
				
				cssUrl = bundle.getEntry(this.modules[i].cssUrl);
				
				if(cssUrl != null) {
					// Process the CSS URL
					readCssFile(cssUrl,css);
				
				} else {	// Else log the error if CSS could not be found
					logger.error("Unable to locate css file for [" + this.modules[i].namespace +
							"] [" + this.modules[i].cssUrl +"]");
				}
			} else {
				// Get the specific bundle for the module
				bundle = JavaScriptUtils.getBundle(this.modules[i].namespace, bundleContext);
				
				// Else simply search the base directory for all CSS files
				Enumeration entries = bundle.findEntries(this.modules[i].base, ALL_CSS, true);
				
				if(entries != null ) {
					while(entries.hasMoreElements()) {
						cssUrl = (URL)entries.nextElement();

						logger.trace("Reading css file from ["+cssUrl+"]");
						
						// Process the CSS URL
						readCssFile(cssUrl,css);
					}
				}
			}
		}
		
		return css;
	}

	
	/**
	 * Reads in the specified CSS file
	 * @param cssUrl The CSS URL
	 * @param cssBuffer The buffer to which the CSS should be appended to
	 */
	private void readCssFile(URL cssUrl, StringBuffer cssBuffer) {
		InputStream is = null;
		
		try {
			is = cssUrl.openStream();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,UTF_8));

			String line = EMPTY_STRING;
			
			while((line = reader.readLine()) != null) {
				cssBuffer.append(line);
				cssBuffer.append(System.getProperty(LINE_SEPARATOR));
			}
		} catch (IOException e) {
			logger.error("IOException while reading module CSS for [" + cssUrl+ ']', e);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	
	private String processURLRefs(StringBuffer css, String prefix) {
		StringBuffer processedURLRefs = new StringBuffer();
		
		Matcher matcher = urlRefPattern.matcher(css);
		
		while(matcher.find()) {
			String ref = matcher.group();

			ref = ref.substring(ref.indexOf("url(") + 4);
			
			ref = ref.substring(0,ref.length() - 1);
			
			if(ref.startsWith("'") || ref.startsWith("\"")) {
				ref = ref.substring(1);
			}
			
			if(ref.endsWith("'") || ref.endsWith("\"")) {
				ref = ref.substring(0,ref.length() - 1);
			}
			
			// Data URIs, full web addresses and root-relative paths are kept as they are
			if(!ref.startsWith("/") && !ref.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
				ref = prefix + ref;
			}
			
			matcher.appendReplacement(processedURLRefs, JavaScriptUtils.quoteReplacement("url('" + ref + "')"));
		}
		
		if(processedURLRefs.length() > 0) {
			matcher.appendTail(processedURLRefs);
			
			return processedURLRefs.toString();
		} else {
			return css.toString();
		}
	}
}
