package net.galbenia.ajax.internal.javascript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galbenia.ajax.framework.IInternalWebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dojotoolkit.shrinksafe.Compressor;
import org.mozilla.javascript.Context;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class JavaScriptUtils
{    
    private static final String COMPRESSION_ENABLED_PROPERTY = "net.galbenia.ajax.COMPRESSION_ENABLED";
	
    private static boolean compressionEnabled = true;
    
    private static final String EMPTY_STRING = "";
    private static final String LINE_SEPARATOR = "line.separator";
     
    private static Log logger = LogFactory.getLog(JavaScriptUtils.class);
    
    private static Pattern templatePattern = null;
    
    static 
    {
    	String strCompressionEnabled = System.getProperty(COMPRESSION_ENABLED_PROPERTY, "true");    	
    	compressionEnabled = Boolean.valueOf(strCompressionEnabled);

        // Matches templatePath/templateCssPath declarations and dojo.uri.cache.allow calls that reference
        // dojo.moduleUrl(module, path); group 6 is the module and group 9 the template path.
        templatePattern = Pattern.compile("(((templatePath|templateCssPath)\\s*(=|:)\\s*)|dojo\\.uri\\.cache\\.allow\\(\\s*)dojo\\.(module)?Url\\(\\s*?[\\\"\\']([\\w\\.\\/]+)[\\\"\\'](([\\,\\s]*)[\\\"\\']([\\w\\.\\/]*)[\\\"\\'])?\\s*\\)");
    }
    
    /*
     * Return the content of the javascript module represented by the specified path
     * that is associated with the javascript provider as a byte[]
     * or null if the content cannot be accessed.
     * 
     * @param path the path of the javascript module
     * @param provider the webbundle containing the javascript
     * @param debug
     * @return the content of the module as an byte[] or null
     */
    public static byte[] readJavaScriptResourceAsBytes(String path, IInternalWebBundle provider, boolean processTemplateHTML, boolean debug) {
    	byte[] content = null;
    	try {
			URL url = provider.getResource(path);
			if (url == null) {
				throw new IOException("Javascript module " + path +
					" in " + provider.getNamespace() + " cannot be located");
			}
			content = readJavaScript(url, provider, processTemplateHTML, debug).getBytes("utf-8");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    	return content;
    }
    
    /*
     * Return the content of the javascript module represented by the specified path
     * that is associated with the javascript provider as a char array,
     * or null if the content cannot be accessed.
     * 
     * @param path the path of the javascript module
     * @param provider the webbundle containing the javascript
     * @param debug if false compression may be applied
     * @return the content of the module as an char[] or null
     */
    public static char[] readJavaScriptResource(String path, IInternalWebBundle provider, boolean processTemplateHTML, boolean debug) {
    	char[] content = null;
    	try {
			URL url = provider.getResource(path);
			if (url == null) {
				throw new IOException("Javascript module " + path +
						" in " + provider.getNamespace() + " cannot be located");
			}
			content = readJavaScript(url, provider, processTemplateHTML, debug).toCharArray();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    	return content;
    }
    
    /**
     * Return the content of the javascript module represented by the specified URL
     * that is associated with the javascript provider as a char array,
     * or null if the content cannot be accessed.
     * 
     * @param url the URL of the javascript module
     * @param provider the webbundle containing the javascript
     * @param debug if false compression may be applied
     * @return the content of the module as an char[] or null
     */
    public static char[] readJavaScriptResource(URL url, IInternalWebBundle provider, boolean processTemplateHTML, boolean debug) {
    	char[] content = null;
    	try {
    		content = readJavaScript(url, provider, processTemplateHTML, debug).toCharArray();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    	return content;
    }
    
    private static String readJavaScript(URL url, IInternalWebBundle provider, boolean processTemplateHTML, boolean debug) throws IOException {
  
		StringBuffer jsBuffer = null;
		InputStream is = null;
		Writer w = null;
				
		try {
			// we read in the stream as a string, so we have more options to play with the
			// contents if we need to do later on.
			is = url.openStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));
			
			jsBuffer = new StringBuffer();
			String line = JavaScriptUtils.EMPTY_STRING;
			while ((line = r.readLine()) != null) {
				jsBuffer.append(line);
				jsBuffer.append(System.getProperty(LINE_SEPARATOR));
			}
			
			// Enforce a newline at the end of the content.
			jsBuffer.append(System.getProperty(LINE_SEPARATOR));
			
			
			if (!debug) {
				if (processTemplateHTML) {
					jsBuffer = processTemplateHTML(jsBuffer, provider);
				}
				
				//Disable/enabling compression
				if (compressionEnabled) {
					try
					{
						Context ctx = Context.enter();
						ctx.setOptimizationLevel(-1);			
			
						String compressedJs = Compressor.compressScript(jsBuffer.toString(), 0, 1, null);
					
						jsBuffer.setLength(0);
						jsBuffer.append(compressedJs);
					}
					finally
					{
						Context.exit();
					}
				}
			}
			else {
				if (processTemplateHTML) {
					jsBuffer = processTemplateHTML(jsBuffer, provider);
				}
			}
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e1) { }
			}
			if (w != null) {
				try {
					w.close();
				}
				catch (IOException e1) { }
			}
		}
		
		return jsBuffer.toString();
	}

    private static StringBuffer processTemplateHTML(StringBuffer input, IInternalWebBundle provider) {
    	StringBuffer inlinedWithHTML = new StringBuffer();
    	Matcher m = templatePattern.matcher(input);

    	while (m.find()) {
    		/* if the pattern has the expected number of groups */
    		if (m.groupCount() == 9) {
    			String namespace = m.group(6);
    			String templateURLStr = m.group(9);
    			
    			/* if the namespace matches the webbundle */
    			if (namespace.equals(provider.getAlias())) {

    				/* find the HTML template specified in the URL */
    				URL templateUrl = provider.getResource(templateURLStr);
    	
    				if (templateUrl == null) {
    					templateUrl = provider.getResource(provider.getBase() +
    							           '/' + templateURLStr);
    				}

    				/* if the HTML template is located */
    				if (templateUrl != null) {
    					
    					InputStream is = null;
    					try {
    						// inline it into the original stream
    						is = templateUrl.openStream();
    						BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));
    		
    						// buffer which will contain the contents of the HTML template
    						StringBuffer templateBuffer = new StringBuffer();
    						String line = EMPTY_STRING;
    						while ((line = r.readLine()) != null) {
    							templateBuffer.append(line);
    							templateBuffer.append('\n');
    						}
    						/* replace the whole matched declaration with the inlined HTML template */
    						m.appendReplacement(inlinedWithHTML, quoteReplacement("templateString: \"" + escape(templateBuffer) + '"'));
    						
    					} catch (IOException e) {
    						logger.error("IOException while inlining HTML", e);
    						e.printStackTrace();
    					}
    					finally {
    						if (is != null) {
    							try {
    								is.close();
    							}
    							catch (IOException e1) { }
    						}
    					}
    				}
    				else {
    					logger.error("Unable to locate [" + templateURLStr + "] in provider [" + provider.getNamespace() + "] alias [" + provider.getAlias() + 
    							     "] base [" + provider.getBase() + ']');
    				}
    			}
    			else {
    				logger.warn("The namepace [" + namespace + "] for HTML template [" + templateURLStr + 
    						"] is different than the providing webBundle [" + provider.getAlias() + ']');
    			}
    		}
    	}
  		
    	/* if input required modification */
    	if (inlinedWithHTML.length() > 0) {
    		/* append the remaining unmatched input to the replaced buffer */
    		m.appendTail(inlinedWithHTML);
    		return inlinedWithHTML;
    	}
    	else {
    		/* return a copy of the original input */
    		return new StringBuffer(input);
    	}
    }

    private static String escape(StringBuffer sb) {
        StringBuffer escaped = new StringBuffer();
        for (int i=0; i<sb.length(); i++) {
             char c = sb.charAt(i);
             switch (c) {
              case '\"':
                   escaped.append("\\\"");
                   break;
              case '\\':
                   escaped.append("\\\\");
                   break;
              case '\n':
                   escaped.append("\\n");
                   break;
              default:
                   escaped.append(c);
                   break;
              }
        }
       return escaped.toString();
    }
    
    public static String quoteReplacement(String s) {
    	if ((s.indexOf('\\') == -1) && (s.indexOf('$') == -1)) {
    		return s;
    	}
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		if (c == '\\') {
    			sb.append('\\');
    			sb.append('\\');
    		} else if (c == '$') {
    			sb.append('\\');
    			sb.append('$');
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    
    /*
     * Returns the URL for the javascript resource with the specified uri
     * that is found in one of the supplied webBundles.
     * 
     * @param uri the uri of a javascript module
     * @param providers the array of webBundles to search
     * @return the URL specified with this uri, or null if it cannot be located
     */
    public static URL getURL(String uri, IInternalWebBundle[] providers) {
    	
    	URL url = null;
    	for (int i = 0; i < providers.length; i++) {
    		String path = JavaScriptUtils.findResourceInBundle(providers[i], uri);
    		if (path != null) {
    			url = providers[i].getResource(path);
    			break;
    		}
    	}
    	return url;
    }
    
    /** 
     * Extracts the bundle prefix from the uri using the substring between 
     * the leading '/' and the first '/' following the leading '/' that
     * contains a '~'.  If '~' is not found then no prefix is assumed.
     * 
     * @param prefixedUri the uri prefixed with a dojo module prefix encoded with '~'
     * @return the prefix portion of the uri or null if no prefix is found
     */
    public static String getPrefixFromUri(String prefixedUri) {
    	String prefix = null;
    	// The prefix needs a '/' after it (past the optional leading one).
    	if (prefixedUri.indexOf('~') != -1 && prefixedUri.indexOf('/', 1) != -1) {
    		prefix = prefixedUri;
    		if (prefix.charAt(0) == '/') {
    			prefix = prefix.substring(1);
    		}
   			prefix = prefix.substring(0, prefix.indexOf('/'));
       		prefix = prefix.replace('~', '.');
    	}
    	return prefix;
    }

    /** 
     * Extracts the unprefixed portion of the uri with a leading '/' preserved.
     * 
     * @param prefixedUri the uri prefixed with a dojo module prefix encoded with '~'
     * @return the unprefixed portion of the uri including the leading '/', or null
     * if no prefix is found
     */
    public static String getUnprefixedUri(String prefixedUri) {
    	String uri = null;
    	if (prefixedUri.indexOf('~') != -1 && prefixedUri.indexOf('/', 1) != -1) {
    		uri = prefixedUri;
    		//remove the leading '/' associated with the prefixed uri pattern
    		if (uri.charAt(0) == '/') {
    			uri = uri.substring(1);
    		}
    		uri = uri.substring(uri.indexOf('/'));
    	}
    	return uri; 
    }
    
	/*
	 * Find the resource with the specified uri in the specified webbundle.  This
	 * routine compensates for uris that are prefixed with dojo module
	 * prefixes whose dots are encoded as ~.
	 * 
	 * @param uri the uri to find in the webbundle
	 * @return the path of the resource in the webbundle, or null if it cannot be found
	 */
	public static String findResourceInBundle(IInternalWebBundle javascriptProvider, String uri) {
		String prefix = null;
		String unprefixedUri = null;
		URL url = null;
		String path = null;
		
    	if (((prefix = JavaScriptUtils.getPrefixFromUri(uri)) != null)) {
    		/*
    		 * Unprefix the uri string and find it if the prefix matches, otherwise 
    		 * return null.
    		 */
    		if (prefix.equals(javascriptProvider.getNamespace())) {
        		unprefixedUri = JavaScriptUtils.getUnprefixedUri(uri);
    			url = javascriptProvider.getResource(javascriptProvider.getBase() + unprefixedUri);
    			if (url != null) {
    				path = javascriptProvider.getBase() + unprefixedUri;
    			}
    		}
    	}
    	else {
    		/*
    		 * The uri does not have a prefix corresponding to the artifact namespace.  Test if the uri exists
    		 * directly in the webBundle, then try to strip the alias to see if this is a target for resolution.
    		 */
    		String alias = javascriptProvider.getAlias().replace('.', '/');

    		if (uri.charAt(0) != '/') {
    			uri = '/' + uri;
    		}

    		url = javascriptProvider.getResource(javascriptProvider.getBase() + uri);
    		if (url != null) {
    			path = javascriptProvider.getBase() + uri;
    		}
    		if (url == null) {
    			if (uri.startsWith('/' + alias)) {
    				String testUri = uri.substring(('/' + alias).length());
    				url = javascriptProvider.getResource(javascriptProvider.getBase() + testUri);
    				if (url != null) {
    					path = javascriptProvider.getBase() + testUri;
    				}
    			}
    		}
    	}
	
		return path;
	}

	/**
	 * @return the installed bundle with that symbolic name, or null
	 */
	public static Bundle getBundle(String symbolicName, BundleContext bundleContext) {
		for (Bundle bundle : bundleContext.getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName()))
				return bundle;
		}
		return null;
	}
}
