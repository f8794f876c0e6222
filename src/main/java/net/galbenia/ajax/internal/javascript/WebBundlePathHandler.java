package net.galbenia.ajax.internal.javascript;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface used to determine whether either the {@link WebBundleServlet}
 * should handle the request, or whether it should be passed onto another 
 * servlet that will handle the request instead.
 */
public interface WebBundlePathHandler {
	
	
	/**
	 * returns true if this path info should be handled by another
	 * servlet
	 * @param pathInfo the current path info
	 * @return true if the path info should be handled by another servlet
	 */
	boolean isPathHandled(String pathInfo);
	
	/**
	 * handles the request
	 * @param request the current request
	 * @param response the current response
	 */
	void handlePathRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
