/*
 * Shared constants: path separator characters, HTTP header names and content types, the Dojo
 * toolkit namespaces with their short aliases, servlet names, and key strings for extension point
 * and configuration element fields.
 */
package net.galbenia.ajax.internal;

public class Constants {

	public static final char SLASH = '/';

	public static final char DOT = '.';

	public static final char PREFIX_SEPARATOR = '~';

	/**
	 * Standard HTTP header names: LAST_MODIFIED and IF_MODIFIED_SINCE are the conditional-request
	 * pair, and ACCEPT_ENCODING and CONTENT_ENCODING the compression pair whose token here is
	 * GZIP.
	 */
	public static final String LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$

	public static final String IF_MODIFIED_SINCE = "If-Modified-Since"; //$NON-NLS-1$

	public static final String ACCEPT_ENCODING = "Accept-Encoding"; //$NON-NLS-1$

	public static final String CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$

	public static final String TEXT_JAVASCRIPT_MIMETYPE = "text/javascript"; //$NON-NLS-1$

	public static final String TEXT_HTML = "text/html";
	
	public static final String TEXT_PLAIN = "text/plain";
	
	public static final String TEXT_JSON = "text/json";

	public static final String TEXT_CSS_MIMETYPE = "text/css"; //$NON-NLS-1$

	public static final String GZIP = "gzip"; //$NON-NLS-1$

	public static final String EXPIRES = "Expires";

	public static final String CACHE_CONTROL = "Cache-Control";

	public static final String DEBUG = "debug";

	/**
	 * The four namespaces line up with DOJO_ALIAS, DIJIT_ALIAS, DOJOX_ALIAS and DOH_ALIAS, each
	 * alias being the last segment of its namespace.
	 */
	public static final String DOJO_NAMESPACE = "org.dojotoolkit.dojo";

	public static final String DIJIT_NAMESPACE = "org.dojotoolkit.dijit";

	public static final String DOJOX_NAMESPACE = "org.dojotoolkit.dojox";

	public static final String DOH_NAMESPACE = "org.dojotoolkit.doh";

	public static final String WEB_BUNDLE_NAMESPACE = "net.galbenia.ajax";

	public static final String DEBUG_DOJO = "debugDojo";

	public static final String BRANDING_SERVLET_NAME = "_branding";

	public static final String JAVASCRIPT_SERVLET_NAME = "_js";

	public static final String STYLE_SERVLET_NAME = "_style";
	
	/**
	 * Has a slash at both ends, so an alias appended directly gives a path such as
	 * /_ajax-modules/x.
	 */
	public static final String AJAX_MODULE_ALIAS_PREFIX = "/_ajax-modules/"; 

	public static final String UTF_8 = "utf-8"; 

	public static final String DOJO_ALIAS = "dojo";

	public static final String DIJIT_ALIAS = "dijit";

	public static final String DOJOX_ALIAS = "dojox";

	public static final String DOH_ALIAS = "doh";

	public static final String WEB_BUNDLE_DEFAULT_BASE = "/resources";

	public static final String WEB_BUNDLE_EXT_PT_ID = "webBundles";

	public static final String EXT_PT_UNIQUE_IDENTIFIER = "uniqueIdentifier";

	public static final String EXT_PT_NAMESPACE_IDENTIFIER = "namespaceIdentifier";

	public static final String EXT_PT_EXTENSIONS = "extensions";

	/**
	 * Holds the same string as EXT_PT_UNIQUE_IDENTIFIER; changing one leaves the other unchanged.
	 */
	public static final String EXTENSION_UNIQUE_IDENTIFIER = "uniqueIdentifier";

	public static final String EXTENSION_NAMESPACE_IDENTIFIER = "namespaceIdentifier";

	public static final String CFG_ELEMENT_NAME = "name";

	public static final String CFG_ELEMENT_ATTRIBUTES = "attributes";

	public static final String CFG_ELEMENT_VALUE = "value";

	public static final String CFG_ELEMENT_CHILDREN = "children";

	public static final String CONFIGURATION_ELEMENTS = "configurationElements";

	/**
	 * Name of the Java system property that holds the line separator, not the separator itself;
	 * pass it to System.getProperty.
	 */
	public static final String LINE_SEPARATOR = "line.separator";

	public static final String EMPTY_STRING = "";

}
