package net.galbenia.ajax.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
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
			// external URL: copy its content to the response; only http and https URLs of hosts
			// outside this machine and its local networks are read
			int result;
			URL url = new URL(uri);
			if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) { //$NON-NLS-1$ //$NON-NLS-2$
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
				if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
			InputStream inputStream = url.openStream();
			try {
				do {
					result = inputStream.read();
					if (result != -1) {
						resp.getOutputStream().write(result);
					}
					
					
				} while (result != -1);
				resp.getOutputStream().close();			
			} finally {
				inputStream.close();
			}
			
		} else {
			String contextName = this.getServletContext().getServletContextName();
			int index = uri.indexOf(contextName);
			if (index != -1) {
				uri = uri.substring(index + contextName.length());
			}			
			// collapse "/segment/../" sequences; a path that still has a ".." segment, or that
			// names the application's WEB-INF or META-INF folder, is not forwarded
			while (uri.matches(".*\\/[^\\/]*\\/\\.\\.\\/.*"))			 //$NON-NLS-1$
				uri = uri.replaceFirst("\\/[^\\/]*\\/\\.\\.\\/", "/");		 //$NON-NLS-1$ //$NON-NLS-2$
			if (uri.matches("(.*/)?\\.\\.(/.*)?") || uri.toUpperCase().matches("[/.]*(WEB|META)-INF(/.*)?")) { //$NON-NLS-1$ //$NON-NLS-2$
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			RequestDispatcher dispatcher = this.getServletContext().getRequestDispatcher(uri);
			if (dispatcher == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			dispatcher.forward(req, resp);
		}
	}

}
