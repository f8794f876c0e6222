/*
 * Turns the extension points that an Eclipse extension registry holds under a given namespace into
 * plain nested lists and maps. The public method walks each extension point, and the private
 * helpers go down one level at a time. Each point becomes a map with its identifiers and an
 * "extensions" list. Each extension becomes a map with its identifiers and a
 * "configurationElements" list. Each configuration element becomes a map built recursively from
 * its children. The result holds only strings, lists and maps, so callers can inspect or serialize
 * it without the registry types.
 */
package net.galbenia.ajax.internal.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;

public class JAFExtensionRegistryUtil
{

    /**
     * Returns one map per extension point in the namespace id, skipping the point whose unique
     * identifier is net.galbenia.ajax.webBundles; when the registry reports no points the list is
     * empty.
     */
    public static List<Map<String, Object>> getWebBundleExtensionPoints(IExtensionRegistry registry, String id)
    {
        List<Map<String, Object>> extensionPointArray = new ArrayList<Map<String, Object>>();

        IExtensionPoint[] webuiExtensionPoints = registry.getExtensionPoints(id);
        for (int k = 0; k < webuiExtensionPoints.length; k++)
        {
            if (!webuiExtensionPoints[k].getUniqueIdentifier().equals("net.galbenia.ajax.webBundles"))
            {
                addWebUIExtensionPoint(webuiExtensionPoints[k], extensionPointArray);
            }
        }

        return extensionPointArray;
    }

    /**
     * Appends to the caller's list instead of returning a value, so the output keeps the order in
     * which the registry returned the points and their extensions.
     */
    private static void addWebUIExtensionPoint(IExtensionPoint webuiExtensionPoint, List<Map<String, Object>> extensionPointArray)
    {
        Map<String, Object> extensionPoint = new HashMap<String, Object>();
        extensionPoint.put("uniqueIdentifier", webuiExtensionPoint.getUniqueIdentifier());
        extensionPoint.put("namespaceIdentifier", webuiExtensionPoint.getNamespaceIdentifier());
        IExtension[] webuiExtensions = webuiExtensionPoint.getExtensions();
        List<Map<String, Object>> extensionArray = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < webuiExtensions.length; i++)
        {
            addWebUIExtension(webuiExtensions[i], extensionArray);
        }
        extensionPoint.put("extensions", extensionArray);

        extensionPointArray.add(extensionPoint);

    }

    private static void addWebUIExtension(IExtension webuiExtension, List<Map<String, Object>> extensionArray)
    {
        Map<String, Object> extension = new HashMap<String, Object>();
        extension.put("uniqueIdentifier", webuiExtension.getUniqueIdentifier());
        extension.put("namespaceIdentifier", webuiExtension.getNamespaceIdentifier());

        // Configuration elements are converted in registry order and collected before the list is
        // stored, so "configurationElements" always holds a list, empty when the extension
        // declares none.
        IConfigurationElement[] webuiConfigElements = webuiExtension.getConfigurationElements();
        List<Map<String, Object>> configElements = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < webuiConfigElements.length; i++)
        {
            addWebUIConfigElement(webuiConfigElements[i], configElements);
        }

        extension.put("configurationElements", configElements);

        extensionArray.add(extension);
    }

    /**
     * Recurses into child elements before reading attributes, so a tree of any depth is copied.
     * Each map holds the element name, a "children" list, an "attributes" map from each declared
     * attribute name to its string value, and the element's text under "value".
     */
    private static void addWebUIConfigElement(IConfigurationElement webuiConfigElement, List<Map<String, Object>> configElementArray)
    {

        Map<String, Object> configElement = new HashMap<String, Object>();
        configElement.put("name", webuiConfigElement.getName());

        IConfigurationElement[] webuiChildren = webuiConfigElement.getChildren();
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < webuiChildren.length; i++)
        {
            addWebUIConfigElement(webuiChildren[i], children);
        }
        configElement.put("children", children);
       
        Map<String, String> attribute = new HashMap<String, String>();

        String[] names = webuiConfigElement.getAttributeNames();
        for (int i = 0; i < names.length; i++)
        {
            String value = webuiConfigElement.getAttribute(names[i]);
            attribute.put(names[i], value);
        }          
        configElement.put("attributes", attribute);
        configElement.put("value", webuiConfigElement.getValue());

        configElementArray.add(configElement);
    }

}
