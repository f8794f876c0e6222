/*
 * Produces a three-statement script that creates the net.galbenia.ajax namespace object and stores
 * in it the request's context path and the configured WebUI prefix. It answers only the fragment
 * id "contextInformation".
 */
package net.galbenia.ajax.internal.javascript;

import java.io.CharArrayWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;

/**
 * Supplies the "contextInformation" fragment, a script that sets the context root and WebUI prefix
 * under a freshly created net.galbenia.ajax namespace.
 */
public class ContextInformationFragmentProvider implements IResourceFragmentProvider {
	private final static String CONTEXT_PATH = "contextInformation";
	private JAFConfiguration jafConfiguration = null;
	
	public ContextInformationFragmentProvider(JAFConfiguration jafConfiguration){
		this.jafConfiguration = jafConfiguration;
	}
	
	public long getLastModified() {
		// Constant 0, whatever the request or configuration.
		return 0;
	}

	public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response) {
		CharArrayWriter caw = new CharArrayWriter();
		// Assigning net replaces any existing global net object, so anything other scripts put
		// under net is discarded.
		caw.append("net = {galbenia: {ajax: {}}};\n\t\t");
		caw.append("net.galbenia.ajax._contextRoot = \"").append(request.getContextPath()).append("\";\n\t\t");
		caw.append("net.galbenia.ajax._webuiPrefix = \"").append(jafConfiguration.getWebUIPrefixPath()).append("\";");
		return caw.toCharArray();
	}

	public boolean handleResourceFragment(String id) {
		// Exact, case-sensitive match on the id.
		if(CONTEXT_PATH.equals(id))
			return true;
		return false;
	}

}
