/*
 * A status handler for an application of the example (the statusHandler attribute of the
 * applications extension point): with ?closed=true it answers 503 itself instead of the page.
 */
package net.galbenia.ajax.example.hello;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

public class StatusHandler implements IResourceLoaderStatusHandler {

	public boolean checkStatus(HttpServletRequest request, HttpServletResponse response) {
		if (!"true".equals(request.getParameter("closed")))
			return false;
		try {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The example application is closed");
		} catch (IOException e) {
			// the client went away
		}
		return true;
	}
}
