package net.galbenia.ajax.internal;

import net.galbenia.ajax.model.IWebBundle;

/**
 * Listener interface to notify listeners about changes to the registry of available
 * web bundles.
 */
public interface IWebBundleListener
{
	/**
	 * Notifies the listeners that a set of web bundles have become available.
	 * 
	 * @param webBundles
	 *            the array of IWebBundles
	 */
	public void webBundlesAdded(final IWebBundle... webBundles);

	/**
	 * Notifies the listeners that a set of web bundles have been removed.
	 * 
	 * @param webBundles
	 *            the array of IWebBundles
	 */
	public void webBundlesRemoved(IWebBundle... webBundles);
}
