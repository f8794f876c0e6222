package net.galbenia.ajax.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Asked before a resource loader servlet answers a request.
 */
public interface IResourceLoaderStatusHandler {

	/**
	 * @return true when the handler has answered the request itself
	 */
	public boolean checkStatus(HttpServletRequest request, HttpServletResponse response);
}
