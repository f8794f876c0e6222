package net.galbenia.ajax.internal.javascript;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;

/**
 * resource fragment provider which provides
 * fragment resources for 'noScript' support. This
 * support would get triggerd by adding the following tag 
 * to the JSP:
 * 
 * <!--fragment id="noScriptMsg" -->
 * DEFAULT NO SCRIPT MSG
 * <!--fragment-end id="noScriptMsg" -->
 *
 */
public class NoScriptFragmentProvider implements IResourceFragmentProvider {

	private static final String NO_SCRIPT_MSG = "noScriptMsg";
	private static final String NO_SCRIPT_MSG_KEY = "noscript.msg";
	private static final String DEFAULT_NO_SCRIPT_MSG = "Javascript is either disabled or not available in your Browser";
	
	private Map<String, String> noScriptMsgMap = null;
	private IInternalWebBundle coreWebBundle = null;
	
	/**
	 * Constructor for the no script fragment provider
	 * @param coreWebBundle the core web bundle
	 */
	public NoScriptFragmentProvider(IInternalWebBundle coreWebBundle){
		this.coreWebBundle = coreWebBundle;
		noScriptMsgMap = new HashMap<String, String>();
	}
	
	/**
	 * returns the last modified date
	 * @return the last modified date which is always zero
	 */
	public long getLastModified(){
		return 0;
	}
	
	/**
	 * returns the resource fragment value for the request's locale
	 * @param request the current request
	 * @param response the current response
	 * @return the character array of the String to display when scripting
	 * is not available
	 */
	public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response){

		char[] returnValue = null;
		
		Locale locale = request.getLocale();
		synchronized(noScriptMsgMap){
			String msg = noScriptMsgMap.get(locale.toString());
			if(msg == null){
				Properties localizationProperties = coreWebBundle.getLocaleMessages(locale);
				msg = localizationProperties.getProperty(NO_SCRIPT_MSG_KEY);
				
				if(msg == null)
					msg = DEFAULT_NO_SCRIPT_MSG;
				noScriptMsgMap.put(locale.toString(), msg);
			}
			returnValue = msg.toCharArray();
		}

		return returnValue;
	}
	
	/**
	 * handles the resource fragment id
	 * @param id the resource fragment id
	 * @return true if this fragment id can be handled
	 */
	public boolean handleResourceFragment(String id){
		if(NO_SCRIPT_MSG.equals(id))
			return true;
		
		return false;
	}
}
