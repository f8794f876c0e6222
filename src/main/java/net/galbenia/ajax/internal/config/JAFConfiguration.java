/*
 * A Properties set of framework settings, with helpers that read the web UI prefix and turn it
 * into a URL path segment.
 */
package net.galbenia.ajax.internal.config;

import java.util.Properties;

public class JAFConfiguration extends Properties {

	private static final long serialVersionUID = 1L;
	
	static private final String WEBUI_PREFIX_KEY = "net.galbenia.ajax.WEBUI_PREFIX";
	static private final String DEFAULT_WEBUI_PREFIX = "web";
	static private final String SLASH = "/";
	
	/**
	 * @return The web UI prefix, defaults to "web"
	 */
	public String getWebUIPrefix(){
		return this.getProperty(WEBUI_PREFIX_KEY, DEFAULT_WEBUI_PREFIX);
	}
	
	/**
	 * @return the path to access static resource using the right prefix
	 */
	public String getWebUIPrefixPath(){
		String prefix = getWebUIPrefix();
		// A non-empty prefix is wrapped in slashes, so "web" yields "/web/"; an empty prefix
		// yields just "/" rather than "//".
		return prefix.length() > 0 ? (new StringBuilder()).append(SLASH).append(prefix).append(SLASH).toString() : SLASH;
	}
	
}
