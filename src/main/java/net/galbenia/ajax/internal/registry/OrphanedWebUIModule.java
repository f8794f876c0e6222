package net.galbenia.ajax.internal.registry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WebUIModule that does not have all of its dependencies
 * available yet.
 * 
 */
public class OrphanedWebUIModule extends WebUIModule {
	
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static Log logger = LogFactory.getLog(OrphanedWebUIModule.class);

    private static final long serialVersionUID = 1L;

	private transient List applicationList = null;
	private transient List pageList = null;
	private transient List foundDependentsList = null;
	
	/** Constructor of class OrphanedWebUIModule. 
	 * 
	 * @param webUIModule WebUIModule for this registration
	 * @param availableDependencies the ids of the modules that are already available
	 */
	OrphanedWebUIModule(WebUIModule webUIModule, Iterator availableDependencies) {
		super(webUIModule.namespace, webUIModule.alias, webUIModule.base, webUIModule.cssUrl, webUIModule.dependencies);
		this.applicationList = new ArrayList();
		this.pageList = new ArrayList();
        this.foundDependentsList = new ArrayList();
        while( availableDependencies.hasNext() ){
        	String dependencyId = (String)availableDependencies.next();
            for (int i=0; i<dependencies.length; i++)
                if (dependencies[i].equals(dependencyId)) // an available module is one we depend on
                	foundDependentsList.add(dependencyId);
        }
        
        if (logger.isDebugEnabled()) {
            String dependencyList = EMPTY_STRING;
            for (int i=0; i<dependencies.length; i++) {
                dependencyList += dependencies[i];
                if (i<dependencies.length-1)
                    dependencyList += ',';
            }
	        logger.debug("["+namespace+"] has these dependencies ["+dependencyList+"]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
	}

	public WebUIModule unorphan(){
		return new WebUIModule(namespace, alias, base, cssUrl, dependencies);
	}
	
	/**
	 * Add the pageWidgetId.
	 * @param pageWidgetId the page widget id
	 */
	public void addPageWidgetId(String pageWidgetId){
		this.pageList.add(pageWidgetId);
	}
	
	/**
	 * Add the application.
	 * @param application the application
	 */
	public void addApplication(Application application){
		this.applicationList.add(application);
	}

	/**
	 * Gets the list of cached applications for the WebUIModule
	 * @return the list of cached applications for the WebUIModule
	 */
	public Iterator getApplications() {
		return this.applicationList.iterator();
	}

	
	/**
	 * Gets the list of cached page widget ids for the WebUIModule
	 * @return the list of cached page widget ids for the WebUIModule
	 */
	public Iterator getPageWidgetIds() {
		return this.pageList.iterator();
	}
	
	/** resolveDependency. 
	 * 
	 * @param dependencyId the id of a dependency that has become available
	 */
	public void resolveDependency(String dependencyId) {
        if (foundDependentsList.contains(dependencyId))
            return;
        for (int i=0; i<dependencies.length; i++) {
            if (dependencies[i].equals(dependencyId)) {
                foundDependentsList.add(dependencyId);
                return;
            }
        }
    }

    public boolean dependsOn(String dependencyId) {
        boolean dependsOn = false;
        for (int i=0; i<dependencies.length; i++) {
            if (dependencies[i].equals(dependencyId)) {
                dependsOn = true;
                break;
            }
        }
        return dependsOn;
    }

    public boolean wouldResolveAll(String dependencyId) {
        boolean resolvesAll = false;
        for (int i=0; i<dependencies.length; i++) {
            if (dependencies[i].equals(dependencyId)) {
                resolvesAll = (foundDependentsList.size()==dependencies.length-1); // take current = foundDependents+1 to get new
                break;
            }
        }
        return resolvesAll;
    }

    /**
	 * @return if isOrphaned
	 */
	public boolean isOrphaned() {
		return this.foundDependentsList.size() != this.dependencies.length;
	}
    
}
