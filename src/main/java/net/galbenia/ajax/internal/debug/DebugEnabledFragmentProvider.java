/*
 * Supplies the "isDebugEnabled" fragment as the text "true" when the request has either debug=true
 * or debugDojo=true, and "false" otherwise.
 */
package net.galbenia.ajax.internal.debug;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;

public class DebugEnabledFragmentProvider implements
		IResourceFragmentProvider {

	public long getLastModified() {
		// Zero is returned as the modification time because the value is computed from the current
		// request alone.
		return 0;
	}

	public char[] getResourceFragmentValue(HttpServletRequest request,
			HttpServletResponse response) {
		
		if(DebugUtility.isDebugEnabled(request)){
			return Boolean.TRUE.toString().toCharArray();
		}
		
		if(DebugUtility.isDebugDojoEnabled(request)){
			return Boolean.TRUE.toString().toCharArray();
		}
		
		return Boolean.FALSE.toString().toCharArray();
	}

	public boolean handleResourceFragment(String id) {
		
		if("isDebugEnabled".equals(id)){
			return true;
		}		
		
		return false;
	}

}
