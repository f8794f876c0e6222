/*
 * Backs a WebBundle with an OSGi bundle. Resources, entry listings and version data come from the
 * bundle, and localized messages come from properties files under the bundle's Bundle-Localization
 * header. An instance is either built around an existing IWebBundle and bundle, or created empty
 * and filled later through fromMap. fromMap copies the four fields from a map produced by toMap,
 * then finds the installed bundle whose symbolic name equals the namespace and reads its
 * Bundle-Localization header. Methods that read the bundle need one of those two paths to have
 * set it.
 */
package net.galbenia.ajax.internal.framework;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.model.IWebBundle;
import net.galbenia.ajax.model.WebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

public class OSGiWebBundle extends WebBundle implements IInternalWebBundle {
	
	private static Log logger = LogFactory.getLog(OSGiWebBundle.class);
	
	private static final String NAMESPACE = "namespace";
	private static final String ALIAS = "alias";
	private static final String BASE = "base";
	private static final String EXTENSION_POINTS = "extensionPoints";
	
	private Bundle bundle = null;
	private BundleContext bundleContext = null;
	private String localizationPath = null;

	public OSGiWebBundle(BundleContext bundleContext){
		super();
		this.bundleContext = bundleContext;
	}
	
	/**
	 * @param webBundle
	 * @param bundle
	 * @param bundleContext
	 */
	public OSGiWebBundle(IWebBundle webBundle, Bundle bundle, BundleContext bundleContext) {
		super(webBundle.getNamespace(), webBundle.getAlias(), webBundle.getBase(), 
				webBundle.getExtensionPoints() == null ? null : new ArrayList(webBundle.getExtensionPoints()));
		this.bundle = bundle;
		this.bundleContext = bundleContext;
		// Base path for localized message files, read once from the bundle headers.
		this.localizationPath = bundle.getHeaders().get(Constants.BUNDLE_LOCALIZATION);
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.framework.IInternalWebBundle#getResource(java.lang.String)
	 */
	public URL getResource(String path){
		
		// The bundle's own entries are searched first, then getResource searches through the
		// bundle's class loader.
		URL url = this.bundle.getEntry(path);
		if(url == null){
			url = this.bundle.getResource(path);
		}
		
		return url;
	}
	
	/* (non-Javadoc)
	 * @see net.galbenia.ajax.framework.IInternalWebBundle#findEntries(java.lang.String, java.lang.String, boolean)
	 */
	public String[] findEntries(String path, String filePattern, boolean recurse){
		
		String[] entries = null;
		List<String> entryList = new ArrayList<String>();
		Enumeration<?> e = bundle.findEntries(path, filePattern, recurse);
		if(e != null){
			while(e.hasMoreElements()){
				URL url = (URL)e.nextElement();
				// Only the path part of each URL is kept, without the scheme and host of the
				// bundle URL.
				entryList.add(url.getPath());
			}			
		}
		
		// A missing path or no matches yields an empty array, never null.
		entries = new String[entryList.size()];
		entries = entryList.toArray(entries);
		
		return entries;		
	}
	
	/* (non-Javadoc)
	 * @see net.galbenia.ajax.framework.IInternalWebBundle#getVersionString()
	 */
	public String getVersionString(){
		
		String s = this.bundle.getHeaders().get("Bundle-Version");
		// Parsing normalizes the header, so "1.2" becomes "1.2.0".
		Version v = Version.parseVersion(s);
		return v.toString();
	}

	/* (non-Javadoc)
	 * @see net.galbenia.ajax.framework.IInternalWebBundle#getVersionHashCode()
	 */
	public int getVersionHashCode(){
		
		String s = this.bundle.getHeaders().get("Bundle-Version");
		Version v = Version.parseVersion(s);
		// Derived from the parsed Version rather than the raw header text, so "1.2" and "1.2.0"
		// give the same hash.
		return v.hashCode();
	}
	
	/* (non-Javadoc)
	 * @see net.galbenia.ajax.framework.IInternalWebBundle#toMap()
	 */
	public Map<String, Object> toMap(){
		
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(NAMESPACE, this.namespace);
		values.put(ALIAS, this.alias);
		values.put(BASE, this.base);
		// The list itself is stored, not a copy, so the map and this bundle share it.
		values.put(EXTENSION_POINTS, this.extensionPoints);
		return values;
	}
	
	/* (non-Javadoc)
	 * @see net.galbenia.ajax.framework.IInternalWebBundle#fromMap(java.util.Map)
	 */
	public void fromMap(Map<String, Object> values){
		this.namespace = (String)values.get(NAMESPACE);
		this.alias = (String)values.get(ALIAS);
		this.base = (String)values.get(BASE);
		
		this.extensionPoints = (List)values.get(EXTENSION_POINTS);
		
		Bundle[] bundles = this.bundleContext.getBundles();
		for(Bundle b : bundles){
			// If no installed bundle matches, the bundle field keeps its previous value.
			if(b.getSymbolicName() != null && b.getSymbolicName().equals(this.namespace)){
				this.bundle = b;
				this.localizationPath = b.getHeaders().get(Constants.BUNDLE_LOCALIZATION);
				break;
			}
		}		
	}
	
	/* (non-Javadoc)
	 * @see net.galbenia.ajax.model.IWebBundle#getLocaleMessages(java.util.Locale)
	 */
	public Properties getLocaleMessages(Locale locale){
	
		// The most specific file is tried first: with localization path p and locale fr_CA, the
		// lookups are p_fr_CA.properties, then p_fr.properties, then p.properties.
		Properties localeMessages = new Properties();
		
		//search for locale path
		URL url = this.getResource(new StringBuilder(String.valueOf(this.localizationPath)).append('_')
				.append(locale.toString()).append(".properties").
				toString());
		//if can't find locale search for language
		if(url == null){
			url = this.getResource(new StringBuilder(String.valueOf(this.localizationPath)).append('_')
					.append(locale.getLanguage()).append(".properties").
					toString());
			//if can't find language fall back to the default properties
			if(url == null){
				url = this.getResource(new StringBuilder(String.valueOf(this.localizationPath))
									.append(".properties").
									toString());
			}
		}
		
		// If none of the three files exists, or reading fails, the returned Properties is empty.
		if(url != null){

	        InputStream is = null;
	        try {
				is = url.openStream();
				localeMessages.load(is);
			} 
	        catch (IOException e) {
				logger.error("IOException while reading i18n properties for locale ["+locale+']', e);
			}
	        finally {
	            // The stream is closed whether or not loading succeeded; an error while closing is
	            // ignored.
	            if (is != null) {
	                try {
						is.close();
					} catch (IOException e) {
						//ignore
					}
	            }
	        }
		}
			
		return localeMessages;
	}
}
