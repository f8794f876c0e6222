package net.galbenia.ajax.model;

import java.util.Map;

/**
 * 
 * The receiver encapsulates data from the HTTP request for a resource
 */
public interface IAjaxModuleHttpRequest {

	/**
	 * Returns a map of request attributes. The returned map contains all of the
	 * current request's attribute names and values. Attributes objects are
	 * stored in the request under a given name.
	 * 
	 * @return The request's attribute names and values
	 */
	public Map<String, Object> getAttributes();

	/**
	 * Returns the request's content type, for example 'application/json'
	 * 
	 * @return a string containing the MIME content type of the request
	 */
	public String getContentType();

	/**
	 * Returns the request parameters in a map. The returned map contains all of
	 * the current request's parameters. Every name is associated with an array
	 * that contains parameter values.
	 * 
	 * @return The current request parameters
	 */
	public Map<String, String[]> getParameters();

	/**
	 * Returns the path that specifies the application the resource belongs to.
	 * 
	 * @return the context path of the request
	 */
	public String getContextPath();

	/**
	 * Returns the cookies the client sent with this request.
	 * 
	 * @return a map of cookie names to cookie values
	 */

	public Map<String, String> getCookies();

	/**
	 * Returns the headers the client sent with this request.
	 * 
	 * @return a map of header names to header values
	 */

	public Map<String, String> getHeaders();
	/**
	 * Returns any extra path information associated with the URL the client
	 * sent when it made this request. The extra path information follows the
	 * servlet path but precedes the query string.
	 * 
	 * @return a string specifying extra path information that comes after the
	 *         servlet path but before the query string in the request URL
	 */
	public String getPathInfo();

	/**
	 * Returns the name of the HTTP method
	 * 
	 * @return a term that names an HTTP method such as GET, POST or PUT.
	 */
	public String getMethod();

	/**
	 * Returns the query string that is contained in the request URL after the
	 * path.
	 * 
	 * @return a String containing the query string
	 */
	public String getQueryString();

	/**
	 * Returns the name of the scheme used to make this request, for example:
	 * "http", "https", or "ftp".
	 * 
	 * @return a String containing the name of the scheme used to make this
	 *         request
	 */
	public String getScheme();

	/**
	 * Returns the Internet Protocol (IP) address of the interface on which the
	 * request was received.
	 * 
	 * @return a String containing the IP address on which the request was
	 *         received
	 */
	public String getLocalAddr();

	/**
	 * Return the host name of the Internet Protocol (IP) interface on which the
	 * request was received.
	 * 
	 * @return a String containing the host name of the IP on which the request
	 *         was received
	 */
	public String getLocalName();

	/**
	 * Returns the Internet Protocol (IP) port number of the interface on which
	 * the request was received.
	 * 
	 * @return the port number on which the request was received
	 */
	public int getLocalPort();

	/**
	 * Returns the Internet Protocol (IP) address of the client that sent the
	 * request.
	 * 
	 * @return a String containing the IP address of the client that sent the
	 *         request
	 */
	public String getRemoteAddr();

	/**
	 * Returns the fully qualified name of the client that sent the request
	 * 
	 * @return a String containing the fully qualified name of the client
	 */
	public String getRemoteHost();

	/**
	 * Returns the Internet Protocol (IP) source port of the client or last
	 * proxy that sent the request.
	 * 
	 * @return the Internet Protocol (IP) source port of the client or last
	 *         proxy that sent the request
	 */
	public int getRemotePort();

	/**
	 * Returns the host name of the server to which the request was sent.
	 * 
	 * @return a String containing the host name of the server to which the
	 *         request was sent
	 */
	public String getServerName();

	/**
	 * Returns the port number to which the request was sent.
	 * 
	 * @return the port number to which the request was sent
	 */
	public int getServerPort();
}
