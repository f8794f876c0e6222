/*
 * Holds one application's registration data as public fields filled by the constructor. Equality
 * compares id, alias, jsclass and icon path but ignores the status handler, and hashing uses only
 * id, so equal instances hash alike.
 */
package net.galbenia.ajax.internal.registry;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

/**
 * Application information
 */
public class Application {

    private static final long serialVersionUID = 1L;
	
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	public String id = null;
	public String alias = null;
	public String jsclass = null;
	public String iconPath = null;
	public IResourceLoaderStatusHandler statusHandler = null;
	
	public Application(String id, String alias, String jsclass, String iconPath, IResourceLoaderStatusHandler statusHandler){
		this.id = id;
		this.alias = alias;
		this.jsclass = jsclass;
		this.iconPath = iconPath;
		this.statusHandler = statusHandler;
	}

	public boolean equals(Object o){
  		boolean isEqual = false;
		if (o instanceof Application) {
			//Normalize the icon paths so that null is "" when checking
			//them for equality
			String iconPath1 = ((Application)o).iconPath == null ? EMPTY_STRING : ((Application)o).iconPath;
			// A null icon path is treated as empty, so null and "" match here.
			String iconPath2 = this.iconPath == null ? EMPTY_STRING : this.iconPath;
			if (((Application)o).id.equals(this.id)
					&& ((Application)o).alias.equals(this.alias)
					&& ((Application)o).jsclass.equals(this.jsclass)
					&& iconPath1.equals(iconPath2)
					)
 				isEqual = true;
		}
		return isEqual;
	}

	public int hashCode(){
		// A null id hashes to 0, and two applications that differ only in alias share a hash,
		// which is allowed.
		return id == null ? 0 : id.hashCode();
	}
}
