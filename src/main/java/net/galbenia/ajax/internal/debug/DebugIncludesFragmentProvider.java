/*
 * Produces the "debugIncludes" fragment. When the request has debug=true, it emits one script tag
 * for each JavaScript module needed by the configured jsClass and by every registered page widget,
 * writing each module's dependencies before the module. A seen list shared across the whole
 * request makes each module appear once, even when several roots depend on it. Page widget names
 * live in an array that addPageWidget and removePageWidget replace with a new copy on each change.
 */
package net.galbenia.ajax.internal.debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.javascript.JavaScriptDependencyGraph;
import net.galbenia.ajax.internal.javascript.JavaScriptModule;
import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;

public class DebugIncludesFragmentProvider implements
		IResourceFragmentProvider {
	
	private String jsClass = null;
	private String[] pageWidgetNames = null;
	// Guards pageWidgetNames; the array itself is replaced on each change, so it cannot be the lock.
	private final Object lock = new Object();
	private JavaScriptDependencyGraph javaScriptDependencyGraph = null;
	private JAFConfiguration jafConfiguration = null;
	
	public DebugIncludesFragmentProvider(String jsClass, JavaScriptDependencyGraph javaScriptDependencyGraph, JAFConfiguration jafConfiguration){
		this.jsClass = jsClass;
		// The array starts empty rather than null, so the widget loop in getResourceFragmentValue
		// works before any widget is added.
		this.pageWidgetNames = new String[0];
		this.javaScriptDependencyGraph = javaScriptDependencyGraph;
		this.jafConfiguration = jafConfiguration;
	}

	public long getLastModified() {
		return 0;
	}

	public char[] getResourceFragmentValue(HttpServletRequest request,
			HttpServletResponse response) {
				
		if(!DebugUtility.isDebugEnabled(request)){
			// Without debug=true the fragment is empty, so normal pages get no per-module script
			// includes.
			return new char [0];
		}
		
		StringBuffer sb = new StringBuffer();
		// The same list is passed to every writeScriptTags call, so a module needed by both the
		// main class and a widget is written once.
		List<String> seen = new ArrayList<String>();
		JavaScriptModule module = this.javaScriptDependencyGraph.findByModuleName(this.jsClass);
		if(module != null){
			writeScriptTags(sb, module, seen, request.getContextPath());		
		}
		
		synchronized(lock){
			for(int i = 0; i < this.pageWidgetNames.length; i++){
				module = this.javaScriptDependencyGraph.findByModuleName(this.pageWidgetNames[i]);
				if(module != null){
					writeScriptTags(sb, module, seen, request.getContextPath());
				}
			}	
		}		
		
		return sb.toString().toCharArray();
	}

	public boolean handleResourceFragment(String id) {
		
		if("debugIncludes".equals(id)){
			return true;
		}	
		
		return false;
	}
	
	public void addPageWidget(String pageWidgetName){
		
		synchronized(this.lock){		
			
			/* object already registered - no reason to add it again */
			for(String registeredPageWidgetName : this.pageWidgetNames){
				if(registeredPageWidgetName.equals(pageWidgetName)){
					return;
				}
			}
			
			// The array grows by one slot: with widgets ["a","b"], adding "c" builds a new
			// three-element array with "c" last, and the field points to it only once it is
			// filled.
			String[] newPageWidgetNames = new String[this.pageWidgetNames.length+1];
			for(int i = 0; i < this.pageWidgetNames.length; i++){
				newPageWidgetNames[i] = this.pageWidgetNames[i];
			}
			newPageWidgetNames[newPageWidgetNames.length-1] = pageWidgetName;
			
			this.pageWidgetNames = newPageWidgetNames;
		}
	}
	
	public void removePageWidget(String pageWidgetName){
		
		synchronized(this.lock){		
		
			// Every entry equal to the name is dropped; a name that is not registered leaves an
			// array with the same contents.
			List<String> newPageWidgetNames = new ArrayList<String>();
			
			for(int i = 0; i < this.pageWidgetNames.length; i++){
				if(!this.pageWidgetNames[i].equals(pageWidgetName)){			
					newPageWidgetNames.add(this.pageWidgetNames[i]);
				}
			}
			
			this.pageWidgetNames = new String[newPageWidgetNames.size()];
			this.pageWidgetNames = newPageWidgetNames.toArray(this.pageWidgetNames);
		}
	}
	
	/**
	 * Write the <script> include tag for the JavaScript module.
	 * 
	 * @param sb
	 * @param module
	 * @param seen
	 * @param contextPath
	 */
    private void writeScriptTags(StringBuffer sb, JavaScriptModule module, List<String> seen, String contextPath)
    {
        
        if (seen.contains(module.getModuleName())) {
        	return;
        }
        
        // The name is recorded before dependencies are visited, so a cycle in the graph stops at
        // the check above instead of recursing forever.
        seen.add(module.getModuleName());

        // A placeholder is still marked as seen, but neither it nor its dependencies produce tags
        // through this path.
        if (module.isPlaceholder()) {
        	return; // do not produce markup for placeholder modules
        }
        
        // Dependencies are written first, depth-first, so if A depends on B the output has B's tag
        // before A's.
        Iterator<JavaScriptModule> itr = module.getDependencies();
                
        while(itr.hasNext()){
        	JavaScriptModule dependency = itr.next();
        	writeScriptTags(sb, dependency, seen, contextPath);
        }
        
        sb.append("<script type=\"text/javascript\" src=\"");
        sb.append(contextPath);
        // The src is the context path, then "/" and the prefix when the prefix is non-empty, then
        // the external URI and "?debug=true"; with context "/app", prefix "web" and an external
        // URI "/x/y.js" this gives "/app/web/x/y.js?debug=true".
        String prefix = this.jafConfiguration.getWebUIPrefix();
        if(prefix.length()>0){
        	sb.append('/');
    		sb.append(prefix);
        }
        sb.append(module.getExternalURI());
        sb.append("?debug=true\">");
        sb.append("</script>\n");
    }	
}
