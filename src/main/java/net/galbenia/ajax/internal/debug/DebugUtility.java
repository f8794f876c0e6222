/*
 * Reads the debug and debugDojo request parameters as booleans.
 */
package net.galbenia.ajax.internal.debug;

import javax.servlet.http.HttpServletRequest;

public class DebugUtility {
	
	/**
	 * @param request
	 * @return whether debugging is enabled or not.
	 */
	static public boolean isDebugEnabled(HttpServletRequest request){
		// Boolean.valueOf treats only "true", in any letter case, as true; a missing parameter
		// (null) or any other text gives false.
		return Boolean.valueOf(request.getParameter("debug")).booleanValue(); 
	}

	/**
	 * @param request
	 * @return whether dojo level debugging is enabled or not.
	 */	
	static public boolean isDebugDojoEnabled(HttpServletRequest request){
		return Boolean.valueOf(request.getParameter("debugDojo")).booleanValue(); 
	}	
}
