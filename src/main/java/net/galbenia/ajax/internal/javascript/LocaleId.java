/*
 * LocaleId identifies one localized message bundle by namespace, path, module name, bundle name
 * and locale, plus a flag for available flat locales. equals and hashCode compare only the first
 * five fields, and treat a null locale the same as an empty one. toMap and fromMap round-trip
 * every field through a map with fixed string keys, so fromMap expects a map shaped like the one
 * toMap builds.
 */
package net.galbenia.ajax.internal.javascript;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LocaleId implements Serializable{

	/**
	 * Separator placed between the module name and the bundle name by getBundlePackage.
	 */
	private static final String NLS = ".nls.";
	private static final String EMPTY_STRING = "";

	private static final String NAMESPACE = "namespace";
	private static final String PATH = "path";
	private static final String MODULE_NAME = "moduleName";
	private static final String BUNDLE_NAME = "bundleName";
	private static final String LOCALE = "locale";
	private static final String AVAILABLE_FLAT_LOCALES = "availableFlatLocales";
	
	private static final long serialVersionUID = 1L;
	
	public String namespace = null;
	public String path = null;
	public String moduleName = null;
	public String bundleName = null;
	public String locale = null;
	/**
	 * Carried by the constructor, toMap and fromMap, but ignored by equals, hashCode and toString.
	 */
	public boolean availableFlatLocales = false;

	/**
	 * Constructor for a locale id
	 * 
	 * @param namespace
	 *            the namespace
	 * @param path
	 *            the parent packages path
	 * @param moduleName
	 *            the moduleName
	 * @param bundleName
	 *            the bundle name
	 * @param locale
	 *            the current locale
	 */
	public LocaleId(String namespace, String path, String moduleName,
			String bundleName, String locale, boolean availableFlatLocales) {
		this.namespace = namespace;
		this.path = path;
		this.moduleName = moduleName;
		this.bundleName = bundleName;
		this.locale = locale;
		this.availableFlatLocales = availableFlatLocales;
	}
	
	/**
	 * No-arg constructor for deserialization
	 */
	public LocaleId() {
	}

	/**
	 * Get the bundle package name
	 * 
	 * @return the bundle package name
	 */
	public String getBundlePackage() {
		// String.valueOf turns a null moduleName into the text "null" rather than throwing; for
		// example, moduleName "app" and bundleName "messages" give "app.nls.messages".
		return new StringBuilder(String.valueOf(this.moduleName)).append(NLS).append(
				this.bundleName).toString();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof LocaleId) {
			// Mapping a null locale to the empty string makes a null locale and an empty locale
			// compare equal.
			String locale1 = ((LocaleId) obj).locale == null ? EMPTY_STRING : ((LocaleId) obj).locale;
			String locale2 = this.locale == null ? EMPTY_STRING : this.locale;

			// The other object's namespace, path, moduleName and bundleName must be non-null here,
			// or the call throws NullPointerException.
			if (((LocaleId) obj).namespace.equals(this.namespace)
					&& ((LocaleId) obj).path.equals(this.path)
					&& ((LocaleId) obj).moduleName.equals(this.moduleName)
					&& ((LocaleId) obj).bundleName.equals(this.bundleName)
					&& locale1.equals(locale2)) {
				equal = true;
			}
		}
		return equal;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// A null locale adds 0, which is also the hash of the empty string, so this stays
		// consistent with equals; the other four fields must be non-null.
		int hash = this.namespace.hashCode()
				+ this.path.hashCode()
				+ this.moduleName.hashCode()
				+ this.bundleName.hashCode()
				+ (this.locale == null ? 0 : this.locale.hashCode());
		return hash;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder("namespace [").append(namespace).append(
				"] ").toString());
		sb
				.append(new StringBuilder("path [").append(path).append(
						"] ").toString());
		sb.append(new StringBuilder("moduleName [").append(moduleName).append(
				"] ").toString());
		sb.append(new StringBuilder("bundleName [").append(bundleName).append(
				"] ").toString());
		sb.append(new StringBuilder("locale [").append(locale).append("]")
				.toString());
		return sb.toString();
	}
	
	/**
	 * Returns a Map with the contents of this localeId
	 * @return the map of values
	 */
	public Map<String, Object> toMap(){
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(NAMESPACE, namespace);
		values.put(PATH, path);
		values.put(MODULE_NAME, moduleName);
		values.put(BUNDLE_NAME, bundleName);
		values.put(LOCALE, locale);
		// The boolean is stored as a Boolean, which is the type fromMap casts back.
		values.put(AVAILABLE_FLAT_LOCALES, availableFlatLocales);
		return values;
	}
	
	/**
	 * Initialize the contents of this localeId
	 * @param values the values to initialize from
	 */
	public void fromMap(Map<String, Object> values){
		this.namespace = (String) values.get(NAMESPACE);
		this.path = (String) values.get(PATH);
		this.moduleName = (String) values.get(MODULE_NAME);
		this.bundleName = (String) values.get(BUNDLE_NAME);
		this.locale = (String) values.get(LOCALE);
		// The map must hold a Boolean under this key; if the key is absent, unboxing the null
		// throws NullPointerException.
		this.availableFlatLocales = ((Boolean) values.get(AVAILABLE_FLAT_LOCALES)).booleanValue();	
	}
}
