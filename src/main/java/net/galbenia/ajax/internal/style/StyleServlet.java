/*
 * Serves CSS for a request whose last path segment lists modules as consecutive two-character
 * indexes. Each index is resolved through the shared CSSDependencyGraph, and the content of each
 * found module is concatenated, optionally preceded by dojo.css. With an Accept header of exactly
 * text/json, it instead returns a JSON list with one entry per module. URLs inside the CSS are
 * built from a prefix: either the escaped _proxyURL parameter or the context path, followed by the
 * configured web UI prefix path. Responses are gzip-compressed when the client accepts gzip and
 * are marked cacheable for a year.
 */
package net.galbenia.ajax.internal.style;

import com.ibm.sistdase.json.JSONSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.javascript.Base64Converter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StyleServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Log logger = LogFactory.getLog( StyleServlet.class );
	private static final String DEBUG = "debug";
	private static final String PUBLIC_MAX_AGE_31536000 = "public, max-age=31536000";
	private static final String EMPTY_STRING = "";
	private static final String ACCEPT = "Accept";
	private static final String TEXT_JSON = "text/json";
	
	/**
	 * Guards index decoding and module content generation, so only one request at a time walks the
	 * dependency graph through this servlet.
	 */
	private Object lock = new Object();
	private CSSDependencyGraph cssDependencyGraph = null;
	private JAFConfiguration jafConfiguration = null;

	public StyleServlet( CSSDependencyGraph cssDependencyGraph, JAFConfiguration jafConfiguration ) {
		this.cssDependencyGraph = cssDependencyGraph;
		this.jafConfiguration = jafConfiguration;
	}

	@Override
	protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
		boolean handleAsJSON = false;
		String acceptHeader = request.getHeader( ACCEPT );
		if( acceptHeader !=null && acceptHeader.equals( TEXT_JSON ) )
			handleAsJSON = true;
		String debug = request.getParameter( DEBUG );
		String cssIndexes = EMPTY_STRING;
		if( request.getPathInfo() != null )
			cssIndexes = request.getPathInfo().substring( request.getPathInfo().lastIndexOf( '/' ) + 1 );
		String prefix = null;
		String proxyURL = request.getParameter( "_proxyURL" );
		if( proxyURL != null ) {
			// The proxy URL is escaped because the prefix ends up inside CSS URLs produced by
			// getContent.
			prefix = escapeCSSString( proxyURL ) + jafConfiguration.getWebUIPrefixPath();
		} else {
			prefix = request.getContextPath() + jafConfiguration.getWebUIPrefixPath();
		}
		StringBuffer value = new StringBuffer();
		List<Map<String,Object>> jsonCSSResources = null;
		if( handleAsJSON )
			jsonCSSResources = new ArrayList<Map<String,Object>>();
		boolean forceReload = false;
		// Any casing of true, such as TRUE, sets forceReload, which is passed to every getContent
		// call.
		if( debug != null && debug.equalsIgnoreCase( String.valueOf( true ) ) ) {
			forceReload = true;
		}
		String importDojoCSS = request.getParameter( "importDojoCSS" );
		if( importDojoCSS != null && importDojoCSS.equalsIgnoreCase( String.valueOf( true ) ) ) {
			CSSModule dojoCSS = cssDependencyGraph.findModule( "/org.dojotoolkit.dojo/resources/resources/dojo.css" );
			if( dojoCSS == null ) {
				String msg = "Unable to locate dojo.css module";
				logger.error( msg );
				response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg );
				return;
			}
			// Looked up by URI outside the lock; a missing module stops the request with a 500
			// before anything is written.
			value.append( dojoCSS.getContent( forceReload, prefix, new ArrayList<String>() ) );
		}
		synchronized( lock ) {
			int size = cssIndexes.length();
			if( size > 0 ) {
				int i = 0;
				while( i < size ) {
					try {
						// Reads the pair at i and i+1; an odd-length string makes the last read
						// throw, which the catch turns into a 500 response.
						String strCSSIndex = "" + cssIndexes.charAt( i ) + cssIndexes.charAt( i +1 );
						int cssIndex = Base64Converter.base64ToInt( strCSSIndex );
						// now lets find the css module
						CSSModule cssModule = cssDependencyGraph.findModuleByIndex( cssIndex );
						// Unresolved modules are logged and skipped, and the loop continues with
						// the next pair.
						if( cssModule == null || cssModule.isPlaceholder() ) {
							// we can't find the css module or the module is an unresolved placeholder
							logger.error( "CSS module ["+ ( cssModule == null ? strCSSIndex : cssModule.getFullUri() ) +"] is either a placeholder or has not been found and has not provided any CSS" );
						} else {
							// A fresh list is created for each module, so nothing recorded while
							// rendering one module carries into the next.
							List<String> seen = new ArrayList<String>();
							if( handleAsJSON ) {
								Map<String,Object> jsonCSSResource = new HashMap<String,Object>();
								jsonCSSResource.put( "rc", new Integer(cssModule.getTotalRuleCount() ) );
								jsonCSSResource.put( "c", cssModule.getContent( forceReload, prefix, seen) );
								// Copied so that adding the module's own URI, placed last, leaves
								// the module's dependency list unchanged.
								List<String> uris = new ArrayList<String>( cssModule.getDependencyURIs() );
								uris.add( cssModule.getFullUri() );
								jsonCSSResource.put( "u", uris );
								jsonCSSResources.add( jsonCSSResource );
							} else {
								value.append( cssModule.getContent( forceReload, prefix, seen) );
							}
						}
						i += 2;
						}
					catch( NumberFormatException | StringIndexOutOfBoundsException e ) {
						logger.error( "Invalid css index [" + cssIndexes + ']');
						// Content from modules already processed is dropped, since nothing has
						// been written to the response at this point.
						response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid css index [" + cssIndexes + ']' );
						return;
					}
				}
			}
		}
		String acceptEncoding = request.getHeader( "Accept-Encoding" );
		boolean compress = false;
		if( acceptEncoding != null && acceptEncoding.indexOf( "gzip" ) != -1 ) {
			compress = true;
		}
		if( jsonCSSResources != null )
			response.setContentType( "text/json" );
		else
			response.setContentType( "text/css" );
		if( compress )
			response.setHeader( "Content-Encoding", "gzip" );
		Calendar rightNow = Calendar.getInstance();
		rightNow.add( Calendar.YEAR, 1 );
		response.setDateHeader( "Expires", rightNow.getTimeInMillis() );
		// 31536000 seconds is 365 days, matching the Expires date set one year ahead.
		response.setHeader( "Cache-Control", PUBLIC_MAX_AGE_31536000 );//$NON-NLS-1$
		OutputStream responseStream = response.getOutputStream();
		OutputStream os = null;
		GZIPOutputStream gzos = null;
		if( compress ) {
			gzos = new GZIPOutputStream( responseStream );
			os = gzos;
		} else
			os = responseStream;
		if( jsonCSSResources != null )
			JSONSerializer.serialize( new OutputStreamWriter( os,"utf-8" ), jsonCSSResources, true );
		else
			os.write( value.toString().getBytes( "utf-8" ) );
		// finish writes the gzip trailer without closing the container's stream; without it the
		// compressed body would be incomplete.
		if( gzos != null )
			gzos.finish();
	}

	/**
	 * Replaces quotes, backslash, parentheses, angle brackets and control characters with a CSS
	 * hex escape and a terminating space, so ( becomes a backslash, 28 and a space.
	 */
	private static String escapeCSSString( String value ) {
		StringBuilder escaped = new StringBuilder( value.length() );
		for( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			if( c == '\'' || c == '"' || c == '\\' || c == '(' || c == ')' || c == '<' || c == '>' || c < 0x20 || c == 0x7f )
				escaped.append( '\\' ).append( Integer.toHexString( c ) ).append( ' ' );
			else
				escaped.append( c );
		}
		return escaped.toString();
	}
}
