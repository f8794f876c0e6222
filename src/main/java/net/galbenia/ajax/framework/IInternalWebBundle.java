/*
 * Adds framework-side operations to the public IWebBundle: version reporting, resource lookup,
 * entry search by path and file pattern, locale message loading, and conversion to and from a
 * String-keyed map.
 */
package net.galbenia.ajax.framework;

import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.galbenia.ajax.model.IWebBundle;

/**
 * Abstraction of a Jazz Ajax Framework Web Bundle
 */
public interface IInternalWebBundle extends IWebBundle
{
	/**
	 * Returns the version string for the Web Bundle.
	 */
	public String getVersionString();

	public int getVersionHashCode();

	public URL getResource(String path);

	public String[] findEntries(String path, String filePattern, boolean recurse);

	public Map<String, Object> toMap();

	public void fromMap(Map<String, Object> map);
	
	public Properties getLocaleMessages(Locale locale);
}
