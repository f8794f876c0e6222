package net.galbenia.ajax.internal.javascript;

import java.awt.ComponentOrientation;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.resource.IResourceFragmentProvider;

/**
 * <p>
 * This DirAttribFragmentProvider adds a dir attribute into the top
 * level HTML if a bidi locale is the current locale.
 * </p>
 */
public class DirAttribFragmentProvider implements IResourceFragmentProvider {

	private static final String DIR_ATTRIB = "dirAttribute";

	public long getLastModified() {
		return 0L;
	}

	/** Produces the dir attribute for right-to-left locales, otherwise nothing */
	public char[] getResourceFragmentValue(HttpServletRequest request,
			HttpServletResponse response) {
		Locale locale = request.getLocale();
		if (ComponentOrientation.getOrientation(locale).equals(ComponentOrientation.RIGHT_TO_LEFT)) {
			return "dir=\"rtl\"".toCharArray();
		}
		return new char[0];
	}

	public boolean handleResourceFragment(String fragmentURI) {

		if (DIR_ATTRIB.equals(fragmentURI)) {
			return true;
		}

		return false;
	}
}
