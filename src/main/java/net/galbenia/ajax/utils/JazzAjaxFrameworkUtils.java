/*
 * Static helpers that turn path strings into parameters. parsePathInfoTemplate pulls the names out
 * of brace placeholders, getSegments splits a path on slashes, and resolvePathInfo uses both steps
 * to pair each placeholder name with the path segment at the same position.
 */
package net.galbenia.ajax.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JazzAjaxFrameworkUtils {
	
	/**
	 * Reluctant match, so "{a}/{b}" yields two matches, "{a}" and "{b}", rather than one spanning
	 * both.
	 */
	private static Pattern templatePattern = Pattern.compile("\\{.*?\\}");
	
	public static  String[] parsePathInfoTemplate(String pathInfoTemplate){
		String[] results = null;
		List<String> resultList = new ArrayList<String>();
	    Matcher m = templatePattern.matcher(pathInfoTemplate);
	    while (m.find()) {
	    	String s = m.group();
	    	// strip the surrounding braces
	    	s = s.substring(1);
	    	s = s.substring(0, s.length()-1);
	    	resultList.add(s);
	    }
		results = new String[resultList.size()];
		results = resultList.toArray(results);
		return results;
	}
	
	public static Map<String, String> resolvePathInfo(String pathInfoTemplate, String pathInfo){
		Map<String, String> parameters = new HashMap<String, String>();
		String[] parameterNames = JazzAjaxFrameworkUtils.parsePathInfoTemplate(pathInfoTemplate);
		String[] parameterValues = new String[0];
		if(pathInfo != null){
			// Slashes only separate, and empty tokens are skipped, so "/a//b/" gives the two
			// values a and b.
			StringTokenizer st = new StringTokenizer(pathInfo, "/");
			parameterValues = new String[st.countTokens()];
			int i = 0;
		    while (st.hasMoreTokens()) {
		    	parameterValues[i++]=st.nextToken();
		    }
		}
	    // Names and values pair by index only, and literal template text is not skipped; a
	    // repeated name keeps its last value, and segments beyond the names are dropped.
	    for(int i=0; i<parameterNames.length; i++){
	    	if(i<parameterValues.length){
	    		parameters.put(parameterNames[i], parameterValues[i]);
	    	}
	    	else{
	    		// Template "{a}/{b}" with path "/7" yields a=7 and b="null".
	    		parameters.put(parameterNames[i], "null");
	    	}
	    }
	    return parameters;

	}
	
	/**
	 * Splits like resolvePathInfo but has no null check, so pathInfo must be non-null; "/a/b"
	 * gives {"a","b"}, and "" or "/" gives an empty array.
	 */
	public static String[] getSegments(String pathInfo){
		String[] segments = null;
		StringTokenizer st = new StringTokenizer(pathInfo, "/");
		segments = new String[st.countTokens()];
		int i = 0;
	    while (st.hasMoreTokens()) {
	    	segments[i++]=st.nextToken();
	    }
	    return segments;
	}

}
