/*
 * The Rhino context factory used when net.galbenia.ajax.DebugAnalyzer or
 * net.galbenia.ajax.DebugDOMLoader is true: Rhino's debugger window is attached to it the first
 * time it is used, so the analyzer and DOM loader scripts can be stepped through.
 */
package net.galbenia.ajax.internal.javascript;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.tools.debugger.Main;

public class RhinoDebuggerUtil {

	public static final ContextFactory debuggerContextFactory = new ContextFactory();

	static {
		Main debugger = new Main("net.galbenia.ajax JavaScript Debugger"); //$NON-NLS-1$
		debugger.attachTo(debuggerContextFactory);
		debugger.pack();
		debugger.setSize(800, 600);
		debugger.setVisible(true);
	}
}
