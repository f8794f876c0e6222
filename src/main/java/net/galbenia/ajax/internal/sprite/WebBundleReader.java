/*
 * Resolves a bundle id or alias to the bundle, alias and resource base folder declared through the
 * webBundles extension point. The registry is read once, on first use, into two maps: one keyed by
 * the contributing bundle's id and one keyed by explicit alias. A lookup tries the id map, then
 * the alias map. If neither matches, it builds a fresh entry that treats the key as a bundle id
 * with base '/'.
 */
package net.galbenia.ajax.internal.sprite;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;

public class WebBundleReader {
  
  public static class WebBundleInfo {
    public final Bundle bundle;
    public final String alias;
    public final String base;
    WebBundleInfo(Bundle bundle, String alias, String base) {
      this.bundle = bundle;
      this.alias = alias;
      this.base = base;
    }
  }
  
  static class WebBundleExtensionReader {
    
    final Map<String, WebBundleInfo> webBundles = new HashMap<String, WebBundleInfo>();
    final Map<String, WebBundleInfo> webBundlesByAlias = new HashMap<String, WebBundleInfo>();
    
    public WebBundleExtensionReader(IExtensionRegistry registry) {
      process(registry.getExtensionPoint("net.galbenia.ajax.webBundles").getExtensions());
    }
    
    private void process(IExtension[] extensions) {
      for(IExtension extension: extensions) {
        processExtension(extension);
      }
    }
    
    /**
     * By default the alias is the bundle id and the base is '/resources'. If an extension has
     * several alias or resource elements, the last one wins.
     */
    private void processExtension(IExtension extension) {
      String bundleId = extension.getNamespaceIdentifier();
      String alias = bundleId;
      String resources = "/resources";
      boolean hasAlias = false;
      for(IConfigurationElement element: extension.getConfigurationElements()) {
        if(element.getName().equals("alias")) {
          alias = element.getAttribute("value");
          hasAlias = true;
        } else if(element.getName().equals("resource")) {
          resources = element.getAttribute("base-name");
        }
      }
      WebBundleInfo info = new WebBundleInfo(Platform.getBundle(bundleId), alias, resources);
      webBundles.put(bundleId, info);
      // Only explicit aliases are indexed, because a default alias is identical to the id already
      // stored in webBundles.
      if(hasAlias) {
        webBundlesByAlias.put(alias, info);
      }
    }
    
  }
  
  private static WebBundleExtensionReader reader = null;
  
  /**
   * The reader is built on the first call and reused afterwards, so the maps reflect the registry
   * as it was at that first call.
   */
  private static WebBundleExtensionReader getReader() {
    if(reader == null) {
      reader = new WebBundleExtensionReader(RegistryFactory.getRegistry());
    }
    return reader;
  }
  
  public static Map<String, WebBundleInfo> getWebBundles() {
    return getReader().webBundles;
  }
  
  public static WebBundleInfo getWebBundleInfo(String bundleId) {
    WebBundleInfo result = getReader().webBundles.get(bundleId);
    if(result == null) {
      result = getReader().webBundlesByAlias.get(bundleId);
    }
    if(result == null) {
      // Fallback entries are not stored, so every call for an unknown key creates a new one.
      return new WebBundleInfo(Platform.getBundle(bundleId), bundleId,"/");
    }
    return result;
  }

}
