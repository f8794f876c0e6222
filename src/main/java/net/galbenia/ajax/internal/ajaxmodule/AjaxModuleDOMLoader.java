package net.galbenia.ajax.internal.ajaxmodule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.internal.javascript.JavaScriptDependencyGraph;
import net.galbenia.ajax.internal.javascript.JavaScriptModule;
import net.galbenia.ajax.internal.javascript.JavaScriptUtils;
import net.galbenia.ajax.internal.javascript.RhinoDebuggerUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Used to build the dom files.
 */
public class AjaxModuleDOMLoader {
	private static Log logger = LogFactory.getLog(AjaxModuleDOMLoader.class);
	
	private static final String JAVA_SCRIPT_DEPENDENCY_GRAPH = "javaScriptDependencyGraph";

	private static final String LOAD = "load";
	private static final String READ_TEXT = "readText";
	private static final String PRINT = "print";
	private static final String JS_ERROR = "jsError";
	private static final String ADD_DOM = "addDom";
	
	private static final String PROVIDERS = "providers";
	private static final String DOM_MAP = "domMap";
	
	private static final String LOG_INFO = "logInfo";
	private static final String LOG_ERROR = "logError";
	private static final String LOG_WARNING = "logWarning";
	private static final String LOG_DEBUG = "logDebug";
	private static final String LOG_TRACE = "logTrace";
	
	/**
	 * Builds the dom objects associated with the given jsClasses
	 * @param jsClasses loader classes to create dom for
	 * @param javaScriptDependencyGraph graph used to look up module content
	 * @param providers IWebBundles applicable to the load
	 * @return Map of jsClass -> dom
	 */
	public static Map<String, String> getDomMap (String[] jsClasses, JavaScriptDependencyGraph javaScriptDependencyGraph, IInternalWebBundle[] providers) throws Throwable {
		Map<String, String> domMap = new HashMap<String, String>();
		
		//Debug DOM Loader if property set
		try {
			Context ctx = null;
			// Any value other than "true" (case ignored) takes the plain context, and the debugger
			// setup is skipped.
			if(Boolean.valueOf(System.getProperty("net.galbenia.ajax.DebugDOMLoader", "false"))){
				ctx = RhinoDebuggerUtil.debuggerContextFactory.enter();
				ctx.setGeneratingDebug(true);
				ctx.setGeneratingSource(true);
				// Level -1 forces interpreted mode, which the debugger needs in order to step
				// through the source.
				ctx.setOptimizationLevel(-1);
			} else {
				ctx = Context.enter();
			}
			ScriptableObject scope = ctx.initStandardObjects();
			
			initScope(scope);
			
			// These Java objects are reachable only through getAssociatedValue on this scope; the
			// callbacks below depend on these exact keys.
			scope.associateValue(PROVIDERS, providers);
			scope.associateValue(JAVA_SCRIPT_DEPENDENCY_GRAPH, javaScriptDependencyGraph);
			scope.associateValue(DOM_MAP, domMap);
			
			StringBuffer sb = new StringBuffer();
			
			sb.append("var prefixes = [\n");
			for (int i=0; i<providers.length; i++) {
				// Each provider becomes an [alias, namespace] pair with dots swapped to '~';
				// readText reverses that swap when a lookup by URI fails. For example, namespace
				// "a.b" with alias "x" becomes ["x","a~b"].
				String prefix = providers[i].getNamespace().replace('.','~');
				sb.append("[\"" + providers[i].getAlias() + "\",\"" + prefix + "\"]");
				if (i<providers.length-1)
					sb.append(",\n");
			}
			sb.append("\n];\n");
			
			sb.append("load('core/internal/module/domloader.js');\n");
			
	
			sb.append("var jsClasses = [");
			StringBuffer msg = new StringBuffer();
			msg.append("Running domloader for [");
			for (int i=0; i < jsClasses.length; i++) {
				// Class names are inserted into the script without escaping, so a quote or
				// backslash in one breaks the generated JavaScript.
				sb.append("\"" + jsClasses[i] + "\"");
				msg.append(jsClasses[i]);
				if (i < jsClasses.length-1) {
					sb.append(',');
					msg.append(',');
				}
			}
			sb.append("];\n");
			msg.append("]");
			logger.info(msg.toString());
			sb.append("domloader.loadDom(jsClasses, prefixes);\n");
			
			// The script name "domloader.js" and start line 1 only label the generated bootstrap
			// text in Rhino errors and debugger views; the real domloader file is pulled in by the
			// load() call inside it. Any script error or Java exception escapes this method after
			// Context.exit() runs, and domMap then holds only the entries added before the
			// failure.
			ctx.evaluateString(scope, sb.toString(), "domloader.js", 1, null);
		} finally {
			// Exit the js context
			Context.exit();
		}
		
		return domMap;
	}
	
	/**
	 * Initializes the js scope with the given objects/functions
	 * @param scope js scope to put objects into
	 */
	private static void initScope(ScriptableObject scope){
		// Binding is by name only, so every public static method with one of these names must keep
		// Rhino's varargs shape (Context, Scriptable, Object[], Function); a second overload with
		// the same name would be bound twice and the last one found wins.
		Method[] methods = AjaxModuleDOMLoader.class.getMethods();
		for (int i=0; i< methods.length; i++) {
			if (methods[i].getName().equals(PRINT)) {
				FunctionObject f = new FunctionObject(PRINT,methods[i],scope);
				scope.defineProperty(PRINT, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(READ_TEXT)) {
				FunctionObject f = new FunctionObject(READ_TEXT,methods[i],scope);
				scope.defineProperty(READ_TEXT, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(LOAD)) {
				FunctionObject f = new FunctionObject(LOAD,methods[i],scope);
				scope.defineProperty(LOAD, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(JS_ERROR)) {
				FunctionObject f = new FunctionObject(JS_ERROR,methods[i],scope);
				scope.defineProperty(JS_ERROR, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(ADD_DOM)) {
				FunctionObject f = new FunctionObject(ADD_DOM,methods[i],scope);
				scope.defineProperty(ADD_DOM, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(LOG_INFO)) {
				FunctionObject f = new FunctionObject(LOG_INFO,methods[i],scope);
				scope.defineProperty(LOG_INFO, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(LOG_ERROR)) {
				FunctionObject f = new FunctionObject(LOG_ERROR,methods[i],scope);
				scope.defineProperty(LOG_ERROR, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(LOG_DEBUG)) {
				FunctionObject f = new FunctionObject(LOG_DEBUG,methods[i],scope);
				scope.defineProperty(LOG_DEBUG, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(LOG_WARNING)) {
				FunctionObject f = new FunctionObject(LOG_WARNING,methods[i],scope);
				scope.defineProperty(LOG_WARNING, f, ScriptableObject.DONTENUM);
			} else if (methods[i].getName().equals(LOG_TRACE)) {
				FunctionObject f = new FunctionObject(LOG_TRACE,methods[i],scope);
				scope.defineProperty(LOG_TRACE, f, ScriptableObject.DONTENUM);
			}
		}
	}
	/**
	 * Prints the given string to the log
	 * @param cx context
	 * @param thisObj scope
	 * @param args should be single string object
	 * @param funObj function object
	 * @return undefined
	 */
	public static Object print(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		for (int i=0; i<args.length; i++) {
			String s = Context.toString(args[i]);
			logger.info("javascript print ["+s+']');
		}
		return Context.getUndefinedValue();
	}

	/**
	 * Loads file content from the given location
	 * @param cx context
	 * @param thisObj scope
	 * @param args should be single string object
	 * @param funObj function object
	 * @return content of file at uri
	 */
	public static Object readText(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// The script calls these functions with the top-level scope as thisObj, which is why the
		// values stored by associateValue in getDomMap can be read back here; calling them on
		// another object gives null and then a NullPointerException.
		IInternalWebBundle[] providers = (IInternalWebBundle[])((ScriptableObject)thisObj).getAssociatedValue(PROVIDERS);
		JavaScriptDependencyGraph javaScriptDependencyGraph = (JavaScriptDependencyGraph)((ScriptableObject)thisObj).getAssociatedValue(JAVA_SCRIPT_DEPENDENCY_GRAPH);
		InputStream is = null;
		String uri = Context.toString(args[0]);
		try {
			// Get the module id from the provided URI and see if its registered in the 
			// javaScriptDependencyGraph.
			JavaScriptModule module = javaScriptDependencyGraph.findByURI(uri);
			// If not, then switch the '~' char in the URI to a '.' and try again to lookup 
			// the dependency info in the graph.
			if (module == null) {
				// Providers' namespaces are sent to the script with '.' turned into '~', so a URI
				// built from such a prefix may only match the graph under its dotted form. For
				// example, "a~b/x.js" is tried again as "a.b/x.js".
				module = javaScriptDependencyGraph.findByURI(uri.replace('~', '.'));
			}
			
			if (module != null) {
				// module found, load the source for the module, then return it.
				byte[] content = module.getContent(true);
				// A registered module with null content is not an error: it falls through to the
				// provider lookup below, the same as an unregistered URI.
				if (content != null) {
					return new String(content, "utf-8");
				}
			}
			// Module not found, locate and load the file through the providers
			URL url = JavaScriptUtils.getURL(uri, providers);
			if (url == null) {
				// Returning null surfaces in the script as null, not an exception, so the
				// domloader script has to check for a missing file itself.
				return null;
			}
			is = url.openStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while( (line=r.readLine()) != null) {
				// Every line, the last included, gets the platform separator appended, so the text
				// returned always ends with one even when the file did not, and its line endings
				// depend on the host OS.
				sb.append(line).append(System.getProperty("line.separator"));
			}
			return sb.toString();	
		} catch (IOException e) {
			logger.error("IOException on call to 'readText("+uri+")'", e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Loads and evaluates a file from the given location
	 * @param cx context
	 * @param thisObj scope
	 * @param args should be single string object
	 * @param funObj function object
	 * @return eval result
	 */
	public static Object load(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		IInternalWebBundle[] providers = (IInternalWebBundle[])((ScriptableObject)thisObj).getAssociatedValue(PROVIDERS);
		InputStream is = null;
		String uri = Context.toString(args[0]);
		try {
			URL url = JavaScriptUtils.getURL(uri, providers);
			if (url == null) {
				return null;
			}
			is = url.openStream();
			Reader r = new BufferedReader(new InputStreamReader(is, "utf-8"));
			// Evaluates into the same shared top-level scope, so names declared by the loaded file
			// become visible to the bootstrap script and to later loads.
			return cx.evaluateReader(thisObj, r, uri, 1, null);
		} catch (IOException e) {
			logger.error("IOException on call to 'load("+uri+")'", e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Called when an error occurs in the javascript to log the message and exception
	 * @param cx context
	 * @param thisObj scope
	 * @param args should have a string and object when passed in
	 * @param funObj function object
	 */
	public static void jsError(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Both arguments are required; fewer than two throws ArrayIndexOutOfBoundsException back
		// into the script.
		String msg = Context.toString(args[0]);
		String exc = Context.toString(args[1]);
		logger.error(msg+" : "+exc);
	}
	
	/**
	 * Called to add the dom for a jsClass to the dom map
	 * @param cx context
	 * @param thisObj scope
	 * @param args should have a string and json object when passed in
	 * @param funObj function object
	 */
	public static void addDom(Context cx, Scriptable thisObj, Object[] args, Function funObj) {		
		// Entries are keyed by class name, so a second addDom for the same jsClass replaces the
		// first one.
		Map<String, String> domMap = (Map<String, String>)((ScriptableObject)thisObj).getAssociatedValue(DOM_MAP);
		String jsClass = Context.toString(args[0]);
		String dom = Context.toString(args[1]);
		logger.info("Adding DOM for ["+jsClass+"]");
		domMap.put(jsClass, dom);
	}
	
	/**
	 * Logs an informational message to the logger
	 * @param cx context
	 * @param thisObj scope
	 * @param args single string to log
	 * @param funObj function object
	 * @return undefined
	 */
	public static Object logInfo(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		logger.info(Context.toString(args[0]));
		return Context.getUndefinedValue();
	}

	/**
	 * Logs an error message to the logger
	 * @param cx context
	 * @param thisObj scope
	 * @param args single string to log
	 * @param funObj function object
	 * @return undefined
	 */
	public static Object logError(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		logger.error(Context.toString(args[0]));
		return Context.getUndefinedValue();
	}
	
	/**
	 * Logs an warning message to the logger
	 * @param cx context
	 * @param thisObj scope
	 * @param args single string to log
	 * @param funObj function object
	 * @return undefined
	 */
	public static Object logWarning(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		logger.warn(Context.toString(args[0]));
		return Context.getUndefinedValue();
	}
	
	/**
	 * Logs an 'debug' message to the logger
	 * @param cx context
	 * @param thisObj scope
	 * @param args single string to log
	 * @param funObj function object
	 * @return undefined
	 */
	public static Object logDebug(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		logger.debug(Context.toString(args[0]));
		return Context.getUndefinedValue();
	}
	
	/**
	 * Logs an 'trace' message to the logger
	 * @param cx context
	 * @param thisObj scope
	 * @param args single string to log
	 * @param funObj function object
	 * @return undefined
	 */
	public static Object logTrace(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		logger.trace(Context.toString(args[0]));
		return Context.getUndefinedValue();
	}
	
}
