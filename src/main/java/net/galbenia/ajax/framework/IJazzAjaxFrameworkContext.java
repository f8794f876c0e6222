/*
 * Declares the container services the framework runtime needs: registering servlets under aliases,
 * turning web bundles into internal ones, locating data files, acquiring and releasing services by
 * id, and syncing the registry.
 */
package net.galbenia.ajax.framework;

import java.io.File;
import java.util.Dictionary;

import javax.servlet.http.HttpServlet;

import net.galbenia.ajax.model.IWebBundle;

/**
 * Provides services required by the runtime of the framework
 */
public interface IJazzAjaxFrameworkContext {

    public boolean registerServlet(String alias, HttpServlet servlet, Dictionary initparams);

    public boolean unregisterServlet(String alias);
    
    public IInternalWebBundle createInternalWebBundle(IWebBundle webbundle);
    
    public IInternalWebBundle createEmptyWebBundle();

    public File getDataFile(String filename);
    
    public IServiceRegistration getService(String serviceName, String id);
    
    public void ungetService(IServiceRegistration serviceRegistration);

	public void sync();

}
