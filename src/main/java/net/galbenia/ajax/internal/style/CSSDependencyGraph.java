/*
 * Keeps an inventory of the CSS files in registered web bundles and the dependencies between them,
 * and hands a compact description of that graph to listeners whenever bundles come or go. start
 * must run first because it stores the framework context that webBundlesAdded uses to wrap each
 * bundle. Adding bundles scans them for .css files, registers each file as a CSSModule under its
 * path and a numeric index, resolves matching placeholder modules, then recomputes roots and
 * leaves and publishes. Removing bundles drops their modules from the maps and lists before
 * publishing again.
 */
package net.galbenia.ajax.internal.style;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.internal.IWebBundleListener;
import net.galbenia.ajax.internal.javascript.Base64Converter;
import net.galbenia.ajax.model.IWebBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSSDependencyGraph implements IWebBundleListener
{
    private static Log logger = LogFactory.getLog(CSSDependencyGraph.class);

    private static final String CSS_EXTENSION = ".css";
    private static final String ALL_CSS = '*' + CSS_EXTENSION;
    /**
     * Keyed by '/' + namespace + path for scanned files and by the bare uri for placeholders.
     * findModule looks up with the same key form, which is how a later scan finds and resolves a
     * placeholder.
     */
    private Map<String, CSSModule> moduleMap = new HashMap<String, CSSModule>();
    /**
     * Maps each module's index back to the module, so the short indexes in the published
     * description can be turned back into modules.
     */
    private Map<Integer, CSSModule> indexMap = new HashMap<Integer, CSSModule>();

    private List<CSSModule> roots = new ArrayList<CSSModule>();
    private List<CSSModule> leaves = new ArrayList<CSSModule>();
    private char[] jsCSSModuleMap = null;
    /**
     * The last index handed out. It is incremented before use, so the first module gets 1, and
     * stop resets it to 0.
     */
    private int index = 0;
    private List<ICSSDependencyListener> listeners = new ArrayList<ICSSDependencyListener>();
    private IJazzAjaxFrameworkContext frameworkContext = null;
    /*
     * The list of modules for which a CSS inventory will be built.
     */
    private IInternalWebBundle[] modules = new IInternalWebBundle[0];
    /*
     * The list of cssModules which should not be loaded. It will only be checked when the css files are scanned.
     */
    private String[] ignoreList = { "/org.dojotoolkit.dojox/resources/av/widget/resources/Player.css",
            "/org.dojotoolkit.dojox/resources/layout/tests/_expando.css" };

    public void start(IJazzAjaxFrameworkContext frameworkContext, IInternalWebBundle dojoWebBundle, IInternalWebBundle dijitWebBundle, IInternalWebBundle dojoxWebBundle)
    {
        this.frameworkContext = frameworkContext;
        webBundlesAdded(dojoWebBundle, dijitWebBundle, dojoxWebBundle);
    }

    /**
     * Copies the existing bundle array into one that is webBundles.length longer. Each new bundle
     * is wrapped and scanned in the order given, and then roots, leaves and the published
     * description are recomputed over the whole graph.
     */
    public synchronized void webBundlesAdded(final IWebBundle... webBundles)
    {
        IInternalWebBundle[] newModules = new IInternalWebBundle[modules.length + webBundles.length];
        for (int i = 0; i < modules.length; i++)
        {
            newModules[i] = modules[i];
        }

        for (int i = 0; i < webBundles.length; i++)
        {
            newModules[modules.length + i] = frameworkContext.createInternalWebBundle(webBundles[i]);
            scanProvider(newModules[modules.length + i]);
        }

        modules = newModules;

        resolveRootsAndLeaves();

        // The new dependency graph can be calculated.
        buildJavascript();

        // There should be no unresolved placeholders.
        Iterator<CSSModule> itr = moduleMap.values().iterator();
        // A module still marked as a placeholder after scanning names a path that no bundle has
        // supplied; it is only logged and stays in the graph.
        while (itr.hasNext())
        {
            CSSModule cssModule = itr.next();
            if (cssModule.isPlaceholder())
            {
                logger.warn("CSS module [" + cssModule.getNamespace() + cssModule.getUri() + "] is a placeholder and has not yet been resolved");
            }
        }
    }

    /**
     * Matches bundles by namespace; bundles not named keep their original order. Only
     * non-placeholder modules of a removed namespace are collected, so placeholders survive
     * removal.
     */
    public synchronized void webBundlesRemoved(final IWebBundle... webBundles)
    {
        List<IInternalWebBundle> modulesToKeep = new ArrayList<IInternalWebBundle>();
        List<CSSModule> cssToRemove = new ArrayList<CSSModule>();

        // Build the list of modules to stay and the list of css modules to be removed.
        for (IInternalWebBundle module : modules)
        {
            boolean removed = false;
            for (IWebBundle webBundle : webBundles)
            {
                if (module.getNamespace().equals(webBundle.getNamespace()))
                {
                    removed = true;
                }
            }
            if (!removed)
            {
                modulesToKeep.add(module);
            }
        }

        for (IWebBundle webBundle : webBundles)
        {
            Iterator<CSSModule> itr = moduleMap.values().iterator();
            while (itr.hasNext())
            {
                CSSModule cssModule = itr.next();
                if (!cssModule.isPlaceholder() && cssModule.getNamespace().equals(webBundle.getNamespace()))
                {
                    cssToRemove.add(cssModule);
                }
            }
        }

        // Resize and realign the changed array.
        modules = new IInternalWebBundle[modulesToKeep.size()];
        modules = modulesToKeep.toArray(modules);

        Iterator<CSSModule> itr = cssToRemove.iterator();

        while (itr.hasNext())
        {
            CSSModule cssModule = itr.next();
            logger.info("Removing css module [" + cssModule.getNamespace() + "][" + cssModule.getUri() + ']');
            // Removal rebuilds the same '/' + namespace + uri key that addModule used.
            moduleMap.remove('/' + cssModule.getNamespace() + cssModule.getUri());
            indexMap.remove(new Integer(cssModule.getIndex()));

            // Remove this css module from any root and leaf lists.
            if (roots.contains(cssModule))
            {
                roots.remove(cssModule);
            }
            if (leaves.contains(cssModule))
            {
                leaves.remove(cssModule);
            }

            // Warn about dependents of the css modules being removed.
            Iterator<CSSModule> itr2 = cssModule.getDependents();
            // Each dependent is checked against every removed bundle, so one dependent can be
            // logged once for each removed bundle whose namespace differs from its own.
            while (itr2.hasNext())
            {
                CSSModule dependent = itr2.next();

                for (int i = 0; i < webBundles.length; i++)
                {
                    if (!dependent.getNamespace().equals(webBundles[i].getNamespace()))
                    {
                        logger.warn("CSS module [" + dependent.getNamespace() + "][" + dependent.getUri()
                                + "] has a dependency on [" + cssModule.getNamespace() + "][" + cssModule.getUri() + "] which is being removed");
                    }
                }

            }

        }

        // A new dependency graph can be calculated.
        buildJavascript();
    }

    /**
     * Clears the graph state and drops the framework context, so start has to run again before
     * bundles are added.
     */
    public void stop()
    {
        this.frameworkContext = null;
        moduleMap.clear();
        indexMap.clear();
        jsCSSModuleMap = null;
        roots.clear();
        leaves.clear();
        index = 0;
    }

    public synchronized CSSModule findModule(String uri)
    {
        logger.debug("findModule [" + uri + ']');
        return moduleMap.get(uri);
    }

    public synchronized CSSModule findModuleByIndex(int index)
    {
        logger.debug("findModuleByIndex [" + index + ']');
        return indexMap.get(new Integer(index));
    }

    public synchronized char[] getJsCSSModuleMap()
    {
        return jsCSSModuleMap;
    }

    public void addListener(ICSSDependencyListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ICSSDependencyListener listener)
    {
        listeners.remove(listener);
    }

    public synchronized Iterator<CSSModule> roots()
    {
        return roots.iterator();
    }

    public synchronized Iterator<CSSModule> leaves()
    {
        return leaves.iterator();
    }

    public synchronized Iterator<CSSModule> allModules()
    {
        return moduleMap.values().iterator();
    }

    synchronized void addModule(String uri, IWebBundle provider, URL cssURL)
    {
        logger.debug("addModule [" + uri + "] [" + provider.getNamespace() + "] [" + cssURL + ']');
        // The graph passes itself to the module, and taking the index with a pre-increment means
        // no two modules share one.
        CSSModule cssModule = new CSSModule(uri, ++index, provider, cssURL, this);
        moduleMap.put('/' + provider.getNamespace() + uri, cssModule);
        indexMap.put(new Integer(cssModule.getIndex()), cssModule);
    }

    synchronized CSSModule addPlaceholderModule(String uri)
    {
        logger.debug("addPlaceholderModule [" + uri + ']');
        // The placeholder has no bundle or URL yet. scanProvider fills them in through
        // resolvePlaceholder when it finds a file whose full path equals this uri.
        CSSModule cssModule = new CSSModule(uri, ++index, this);
        moduleMap.put(uri, cssModule);
        indexMap.put(new Integer(cssModule.getIndex()), cssModule);
        return cssModule;
    }

    /**
     * Looks through the bundles registered so far, accepting either the namespace or the alias,
     * and returns the first match in registration order, or null.
     */
    IInternalWebBundle findWebBundle(String namespace)
    {
        for (IInternalWebBundle webBundle : modules)
        {
            if (webBundle.getNamespace().equals(namespace))
                return webBundle;
            if (webBundle.getAlias().equals(namespace))
                return webBundle;
        }
        return null;
    }

    /**
     * Only adds: modules already listed as roots or leaves are skipped. Roots are modules with no
     * dependencies and leaves are those with no dependents. The returned list holds just the
     * leaves added on this call.
     */
    private List<CSSModule> resolveRootsAndLeaves()
    {
        List<CSSModule> leavesAdded = new ArrayList<CSSModule>();

        Iterator<CSSModule> itr = moduleMap.values().iterator();
        while (itr.hasNext())
        {
            CSSModule module = itr.next();
            if (!roots.contains(module))
            {
                if (module.getNumberofDependencies() < 1)
                {
                    logger.trace("Adding cssModule root [" + module.getNamespace() + "][" + module.getUri() + ']');
                    roots.add(module);
                }
            }
        }

        Iterator<CSSModule> itr1 = moduleMap.values().iterator();
        while (itr1.hasNext())
        {
            CSSModule module = itr1.next();
            if (!leaves.contains(module))
            {
                if (module.getNumberofDependents() < 1)
                {
                    logger.trace("Adding cssModule leaf [" + module.getNamespace() + "][" + module.getUri() + ']');
                    leaves.add(module);
                    leavesAdded.add(module);
                }
            }
        }

        return leavesAdded;
    }

    private void scanProvider(IInternalWebBundle provider)
    {
        logger.debug("Start scanning bundle [" + provider.getNamespace() + "] for css files");
        // Searches recursively from the bundle's base for names matching *.css; a null answer is
        // treated as no files.
        String[] cssFiles = provider.findEntries(provider.getBase(), ALL_CSS, true);
        if (cssFiles != null)
        {
            for (String cssFile : cssFiles)
            {
                logger.debug("CSS file found [" + cssFile + ']');

                // The full path uses the same '/' + namespace form as the moduleMap keys, so it
                // can be compared directly with ignoreList and with existing entries.
                String fullPath = '/' + provider.getNamespace() + cssFile;
                boolean ignore = false;
                for (String ignoredCSSModule : ignoreList)
                {
                    if (ignoredCSSModule.equals(fullPath))
                    {
                        logger.debug("Ignoring CSS module [" + fullPath + ']');
                        ignore = true;
                    }
                }

                if (!ignore)
                {
                    // Check for a placeholder for this cssModule.
                    CSSModule cssModule = findModule(fullPath);
                    // A path already registered as a real module is left as it is, so scanning the
                    // same bundle twice adds nothing.
                    if (cssModule == null)
                    {
                        logger.debug("adding CSS module [" + cssFile + ']');
                        addModule(cssFile, provider, provider.getResource(cssFile));
                    }
                    else if (cssModule.isPlaceholder())
                    {
                        logger.debug("resolving CSS module placeholder [" + cssFile + ']');
                        cssModule.resolvePlaceholder(provider, provider.getResource(cssFile));
                    }
                }
            }
        }
        logger.debug("Complete scanning bundle [" + provider.getNamespace() + "] for css files");
    }

    /**
     * Builds one map per module with short keys: u for its moduleMap key, i for its index
     * converted by Base64Converter.intToBase64, l set to false, and d for the converted indexes of
     * its dependencies. Every listener receives the same list, in moduleMap iteration order.
     */
    private void buildJavascript()
    {
        List<Map<String, Object>> moduleArray = new ArrayList<Map<String, Object>>();

        Iterator<String> itr = moduleMap.keySet().iterator();
        while (itr.hasNext())
        {
            String uri = itr.next();
            CSSModule cssModule = moduleMap.get(uri);
            Map<String, Object> jsonCSSModule = new HashMap<String, Object>();
            jsonCSSModule.put("u", uri);
            jsonCSSModule.put("i", Base64Converter.intToBase64(cssModule.getIndex()));
            jsonCSSModule.put("l", Boolean.FALSE);

            List<String> dependencies = new ArrayList<String>();
            Iterator<CSSModule> itr2 = cssModule.getDependencies();
            while (itr2.hasNext())
            {
                CSSModule dependency = itr2.next();
                dependencies.add(Base64Converter.intToBase64(dependency.getIndex()));
            }
            jsonCSSModule.put("d", dependencies);
            moduleArray.add(jsonCSSModule);
        }

        Iterator<ICSSDependencyListener> itr1 = listeners.iterator();
        while (itr1.hasNext())
        {
            ICSSDependencyListener listener = itr1.next();
            listener.cssDependencyChanged(moduleArray);
        }
    }
}
