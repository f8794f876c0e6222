/*
 * Handles each request, whatever its HTTP method, by including the output of the path
 * /_ajax-modules/ followed by the id given at construction in this response.
 */
package net.galbenia.ajax.internal.ajaxmodule;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AjaxModuleAliasServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private String id = null;
	
	public AjaxModuleAliasServlet(String id) {
		this.id = id;
	}

	/**
	 * Overriding service rather than doGet or doPost makes every method take the same include
	 * path.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.getRequestDispatcher(new StringBuilder("/_ajax-modules/").append(this.id).toString()).include(request, response);
	}
}
