/*
 * The IAjaxModuleHttpRequest handed to module handlers and required property providers: every
 * answer is read from the servlet request it wraps.
 */
package net.galbenia.ajax.internal.ajaxmodule;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.model.IAjaxModuleHttpRequest;

/**
 * Wraps one HttpServletRequest. The map getters build a new HashMap on every call, so editing a
 * returned map does not change the request. The other getters return the request's own values.
 */
public class AjaxModuleHttpRequest implements IAjaxModuleHttpRequest {

	private HttpServletRequest request = null;

	public AjaxModuleHttpRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Takes a snapshot of the attributes at the time of the call; attributes set later are not in
	 * the map.
	 */
	public Map<String, Object> getAttributes() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		for (Enumeration<?> names = this.request.getAttributeNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			attributes.put(name, this.request.getAttribute(name));
		}
		return attributes;
	}

	public String getContentType() {
		return this.request.getContentType();
	}

	@SuppressWarnings("unchecked")
	public Map<String, String[]> getParameters() {
		// HashMap's copy constructor is shallow, so the String[] values are the same arrays that
		// the request's parameter map holds.
		return new HashMap<String, String[]>(this.request.getParameterMap());
	}

	public String getContextPath() {
		return this.request.getContextPath();
	}

	public Map<String, String> getCookies() {
		Map<String, String> cookies = new HashMap<String, String>();
		Cookie[] requestCookies = this.request.getCookies();
		// getCookies gives null when the request has no cookies, and that case yields an empty
		// map.
		if (requestCookies != null) {
			for (Cookie cookie : requestCookies) {
				// When two cookies share a name, the one that comes later overwrites the earlier
				// one in the map.
				cookies.put(cookie.getName(), cookie.getValue());
			}
		}
		return cookies;
	}

	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		for (Enumeration<?> names = this.request.getHeaderNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			// getHeader gives only the first value of a header, so any further values of a
			// repeated header are dropped.
			headers.put(name, this.request.getHeader(name));
		}
		return headers;
	}

	/**
	 * This is null when the request path has nothing after the servlet path.
	 */
	public String getPathInfo() {
		return this.request.getPathInfo();
	}

	public String getMethod() {
		return this.request.getMethod();
	}

	public String getQueryString() {
		// This is null when the URL has no query part.
		return this.request.getQueryString();
	}

	public String getScheme() {
		return this.request.getScheme();
	}

	public String getLocalAddr() {
		return this.request.getLocalAddr();
	}

	public String getLocalName() {
		return this.request.getLocalName();
	}

	public int getLocalPort() {
		return this.request.getLocalPort();
	}

	public String getRemoteAddr() {
		return this.request.getRemoteAddr();
	}

	public String getRemoteHost() {
		return this.request.getRemoteHost();
	}

	public int getRemotePort() {
		return this.request.getRemotePort();
	}

	public String getServerName() {
		return this.request.getServerName();
	}

	public int getServerPort() {
		return this.request.getServerPort();
	}
}
