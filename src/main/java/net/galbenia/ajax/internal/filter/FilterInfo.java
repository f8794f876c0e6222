/*
 * Pairs a filter instance with the Properties that supply its init parameters and filter name
 * inside FilterArrayServletAdaptor.
 */
package net.galbenia.ajax.internal.filter;

import java.util.Properties;

import javax.servlet.Filter;

public class FilterInfo {
	public Filter filter = null;
	public Properties filterInitParameters = null;
	
	public FilterInfo(Filter filter, Properties filterInitParameters) {
		this.filter = filter;
		this.filterInitParameters = filterInitParameters;
	}
}
