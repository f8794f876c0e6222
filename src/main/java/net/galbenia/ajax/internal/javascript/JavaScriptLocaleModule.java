/*
 * Builds and caches the JavaScript that defines one dojo nls bundle for a locale. getContent
 * chooses the locale and finds bundle files through the owning web bundle. readLocaleBundle wraps
 * each file as a dojo.provide plus an evaluated assignment. In layered mode, writeMixin chains the
 * root, language and full-locale objects so that specific keys override general ones. Encoded
 * results are cached per lower-case locale in a transient map recreated on demand; toMap and
 * fromMap carry only the LocaleId.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.galbenia.ajax.framework.IInternalWebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a language specific object representation
 * of a dojo.nls module.
 */
public class JavaScriptLocaleModule implements Serializable {
	
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String LINE_SEPARATOR = "line.separator";
	private static final String JS = ".js"; //$NON-NLS-1$
	private static final String VARIANT_SUFFIX = "2"; //$NON-NLS-1$
	private static final String UTF_8 = "utf-8"; //$NON-NLS-1$
	private static final String ROOT = "ROOT"; //$NON-NLS-1$
	private static final String LOCALE_ID = "localeId"; //$NON-NLS-1$
	private static final long serialVersionUID = 1L;
	private static Log logger = LogFactory.getLog(JavaScriptLocaleModule.class);
	
	private LocaleId localeId = null;
	/**
	 * Transient, so it is null after deserialization; getContent recreates it before use.
	 */
	private transient Map<String,byte[]> contentMap = null; 
	private JavaScriptDependencyGraph dependencyGraph = null;
	
	/**
	 * Creates a locale module
	 * @param dependencyGraph - javascript dependency graph
	 * @param localeId - locale ID object
	 */
	public JavaScriptLocaleModule(JavaScriptDependencyGraph dependencyGraph, LocaleId localeId){
		this.dependencyGraph = dependencyGraph;
		this.localeId = localeId;
	}

	/**
	 * Get locale ID object
	 * @return LocaleId object
	 */
	public LocaleId getLocaleId() {
		return localeId;
	}

	/**
	 * Convenience method fo obtaining content for the locale
	 * @param browserLocale - locale supplied by the system
	 * @return byte content for the locale
	 */
	public byte[] getContent(String browserLocale){
		return getContent(browserLocale, false);
	}
	
	/**
	 * Get javascript content for the given browser locale
	 * @param defaultLocale - locale supplied by the system
	 * @param debug - debug mode
	 * @return byte content for the locale
	 */
	public synchronized byte[] getContent(String defaultLocale, boolean debug){
		// The method is synchronized, so concurrent requests neither race the lazy map creation
		// nor interleave builds of the same entry.
		if(contentMap == null){
			contentMap = new HashMap<String,byte[]>();
		}
		String runtimeLocale = localeId.locale;
		if(runtimeLocale == null){
			runtimeLocale = defaultLocale;
		}
		// Example: the locale "en_US" becomes the cache key "en_us" and the directory name
		// "en-us".
		runtimeLocale = runtimeLocale.toLowerCase();
		String filesystemLocale = runtimeLocale.replace('_', '-');
		byte[] content = contentMap.get(runtimeLocale);
		// In debug mode the content is rebuilt from the files every time, and the cache entry is
		// overwritten.
		if(content == null || debug){
			IInternalWebBundle bundle = dependencyGraph.findWebBundle(localeId.namespace);
			StringBuffer jsBuffer = new StringBuffer();
			// Every result starts by declaring the bundle package and marking it built.
			jsBuffer.append(new StringBuilder("dojo.provide(\"").append(localeId.getBundlePackage()).append("\");\n").toString()); //$NON-NLS-1$
			jsBuffer.append(new StringBuilder(String.valueOf(localeId.getBundlePackage())).append("._built=true;\n").toString());
			// Flat mode emits a single file, the most specific of full locale, two-letter language
			// or root. For "en_us" it tries path + "en-us/" + name + ".js", then "en/", then path
			// + name + ".js" published as ROOT.
			if(localeId.availableFlatLocales){
				String localePathValue = runtimeLocale;
				URL url = bundle.getResource(new StringBuilder().append(localeId.path).append(filesystemLocale).append('/').append(localeId.bundleName).append(JS).toString());
				if(url == null){
					//Try the language
					filesystemLocale = filesystemLocale.substring(0, 2);
					localePathValue = localePathValue.substring(0, 2);
					url = bundle.getResource(new StringBuilder().append(localeId.path).append(filesystemLocale).append('/').append(localeId.bundleName).append(JS).toString());
					if(url == null){
						//Try without any locale specific directory
						localePathValue = ROOT;
						url = bundle.getResource(new StringBuilder().append(localeId.path).append(localeId.bundleName).append(JS).toString());
					}
				}
				if(url != null){
					StringBuffer bundleBuffer = readLocaleBundle(localeId, url, localePathValue);
					// When no file is found or reading fails, nothing is cached and the value
					// fetched from the cache (null if none) is returned.
					if(bundleBuffer != null){
						try {
							jsBuffer.append(bundleBuffer);
							// UTF-8 is required of every Java platform, so the catch is not
							// expected to run.
							content = new String(jsBuffer.toString()).getBytes(UTF_8);
						} catch (UnsupportedEncodingException e) {
							logger.error(new StringBuilder("Failed to encode [").append(jsBuffer.toString()).append("]").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
						}
						contentMap.put(runtimeLocale, content);
					}
				}
			} else {
				// Layered mode reads root, then language, then full locale; each file defines its
				// own package and inherits from the previous one found.
				String parent = null;
				URL rootUrl = bundle.getResource(new StringBuilder().append(localeId.path).append(localeId.bundleName).append(JS).toString());
				if(rootUrl != null){
					StringBuffer bundleBuffer = readLocaleBundle(localeId, rootUrl, ROOT);
					if(bundleBuffer != null){
						jsBuffer.append(bundleBuffer);
						parent = new StringBuilder().append(localeId.getBundlePackage()).append('.').append(ROOT).toString();
					}
				}
				// The language layer is tried only for locales longer than two characters; for
				// "fr", the full-locale file below is the language file.
				if(runtimeLocale.length() > 2) {
					URL middleUrl = bundle.getResource(new StringBuilder().append(localeId.path).append(filesystemLocale.substring(0, 2)).append('/').append(localeId.bundleName).append(JS).toString());
					if(middleUrl != null){
						StringBuffer bundleBuffer = readLocaleBundle(localeId, middleUrl, runtimeLocale.substring(0, 2));
						if(bundleBuffer != null){
							// Example: "pkg.en", built from the lower-case runtime locale rather
							// than the hyphenated directory.
							String bundlePackage = new StringBuilder().append(localeId.getBundlePackage()).append('.').append(runtimeLocale.substring(0, 2)).toString();
							jsBuffer.append(bundleBuffer);
							writeMixin(jsBuffer, bundlePackage, parent, VARIANT_SUFFIX);
							parent = bundlePackage;
						}
					}
				}
				// Uses the hyphenated directory, e.g. "en-us/", but publishes under the
				// underscored name, e.g. pkg.en_us.
				URL topURL = bundle.getResource(new StringBuilder().append(localeId.path).append(filesystemLocale).append('/').append(localeId.bundleName).append(JS).toString());
				if(topURL != null){
					StringBuffer bundleBuffer = readLocaleBundle(localeId, topURL, runtimeLocale);
					if(bundleBuffer != null){
						jsBuffer.append(bundleBuffer);
						// Without a root or language layer, the full-locale object stands alone.
						if(parent != null){
							String bundlePackage = new StringBuilder().append(localeId.getBundlePackage()).append('.').append(runtimeLocale).toString();
							writeMixin(jsBuffer, bundlePackage, parent, VARIANT_SUFFIX);
						}
					}
				}
				try {
					content = new String(jsBuffer.toString()).getBytes(UTF_8);
				} catch (UnsupportedEncodingException e) {
					logger.error(new StringBuilder("Failed to encode [").append(jsBuffer.toString()).append(']').toString(), e); //$NON-NLS-1$
				}
				// Layered mode caches even when no file was found, leaving only the two header
				// statements.
				contentMap.put(runtimeLocale, content);
			}
		}
		return content;
	}

	/**
	 * Serialize LocaleId object to map
	 * @return map containing the serialized values
	 */
	public Map<String,Object> toMap(){
		Map<String,Object> values = new HashMap<String,Object>();
		// Only the LocaleId is written; the dependency graph and cached content are not.
		values.put(LOCALE_ID, localeId.toMap());
		return values;
	}

	/**
	 * Restore LocaleId object from map
	 * @param values - containing values from serialized LocaleId
	 */
	@SuppressWarnings("unchecked") //$NON-NLS-1$
	public void fromMap(Map<String,Object> values){
		Map<String,Object> localeIdValues = (Map<String,Object>)values.get(LOCALE_ID);
		// A fresh LocaleId is filled from the nested map stored under localeId.
		localeId = new LocaleId();
		localeId.fromMap(localeIdValues);
	}
	
	
	private static StringBuffer readLocaleBundle(LocaleId localeId, URL url, String localePathValue){
		logger.trace(new StringBuilder("Loading nls file [").append(url.getFile()).append(']').toString()); //$NON-NLS-1$
		StringBuffer jsBuffer = null;
		InputStream is = null;
		try {
			is = url.openStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(is, UTF_8));
			jsBuffer = new StringBuffer();
			// Output shape: dojo.provide("pkg.en"); then pkg.en = dojo["eval"](file text); so the
			// evaluated file text becomes the package value.
			jsBuffer.append(new StringBuilder("dojo.provide(\"").append(localeId.getBundlePackage()).append('.').append(localePathValue).append("\");\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			jsBuffer.append(new StringBuilder(String.valueOf(localeId.getBundlePackage())).append('.').append(localePathValue).append(" = dojo[\"eval\"](").toString()); //$NON-NLS-1$
			String line = EMPTY_STRING;
			while((line = r.readLine()) != null){
				jsBuffer.append(line);
				// Lines are rejoined with the platform line separator, so line endings in the
				// output follow the server's platform.
				jsBuffer.append(System.getProperty(LINE_SEPARATOR));
			}
			jsBuffer.append(");\n"); //$NON-NLS-1$
		} catch (IOException e) {
			logger.error(new StringBuilder("Failed to read [").append(url.getFile()).append("]").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
			// A partly read bundle is not returned.
			jsBuffer = null;
		} finally {
			if(is != null){
				try {
					// A failure on close is ignored; the content already read is still returned.
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return jsBuffer;
	}
	
	private static void writeMixin(StringBuffer jsBuffer, String bundlePackage, String parent, String varSuffix){
		// Trace for bundlePackage pkg.en, parent pkg.ROOT and suffix 2: clazz2's prototype becomes
		// pkg.ROOT, and v2 keeps the just-loaded pkg.en. pkg.en is then replaced by a new clazz2
		// instance and v2's keys are copied onto it, so keys missing from pkg.en fall back to
		// pkg.ROOT. Both mixins in one script reuse clazz2 and v2, which var redeclaration
		// permits.
		jsBuffer.append(new StringBuilder("var clazz").append(varSuffix).append(" = function(){};\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		jsBuffer.append(new StringBuilder("clazz").append(varSuffix).append(".prototype = ").append(parent).append(";\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		jsBuffer.append(new StringBuilder("var v").append(varSuffix).append(" = ").append(bundlePackage).append(";\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		jsBuffer.append(new StringBuilder(bundlePackage).append(" = new clazz").append(varSuffix).append("();\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		jsBuffer.append(new StringBuilder("for(var param in v").append(varSuffix).append("){ ").append(bundlePackage).append("[param] = v").append(varSuffix).append("[param]; }\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
