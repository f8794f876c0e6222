package net.galbenia.ajax.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet can be used to download a file by indirect reference to its URL
 * so that the end result will be always be a downloadable file rather than
 * an auto-execute of its contents.
 */
public class DownloadServlet extends HttpServlet {

	private static final long serialVersionUID = 1;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		/* Send the content as an attachment with the requested filename. */

		String uri = req.getParameter("url"); //$NON-NLS-1$

		resp.setHeader("Content-Disposition","attachment; filename=\"" + req.getParameter("filename") + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (uri.indexOf("://") != -1	 //$NON-NLS-1$
				&& ( 
						uri.indexOf("://"+req.getLocalName()) == -1 //$NON-NLS-1$
						&& uri.indexOf("://"+req.getLocalAddr()) == -1) //$NON-NLS-1$
									){
			// external URL: copy its content to the response
			int result;
			InputStream inputStream = (new URL(uri)).openStream();
			do {
				result = inputStream.read();
				if (result != -1) {
					resp.getOutputStream().write(result);
				}
				
				
			} while (result != -1);
			resp.getOutputStream().close();			
			
		} else {
			String contextName = this.getServletContext().getServletContextName();
			int index = uri.indexOf(contextName);
			if (index != -1) {
				uri = uri.substring(index + contextName.length());
			}			
			// collapse "/segment/../" sequences
			while (uri.matches(".*\\/[^\\/]*\\/\\.\\.\\/.*"))			 //$NON-NLS-1$
				uri = uri.replaceFirst("\\/[^\\/]*\\/\\.\\.\\/", "/");		 //$NON-NLS-1$ //$NON-NLS-2$
			RequestDispatcher dispatcher = this.getServletContext().getRequestDispatcher(uri);
			dispatcher.forward(req, resp);
		}
	}

}
