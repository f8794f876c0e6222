package net.galbenia.ajax.internal;

import net.galbenia.ajax.model.IAjaxApplicationPage;

/**
 * Listener interface to notify listeners about changes to the registry of available
 * ajax application pages.
 */
public interface IAjaxApplicationPageListener
{
	/**
	 * Notifies the listeners that a set of ajax application pages have become available.
	 * 
	 * @param ajaxApplicationPages
	 *            the array of IAjaxApplicationPages
	 */
	public void ajaxApplicationPagesAdded(final IAjaxApplicationPage... ajaxApplicationPages);

	/**
	 * Notifies the listeners that a set of ajax application pages have been removed.
	 * 
	 * @param ajaxApplicationPages
	 *            the array of IAjaxApplicationPages
	 */
	public void ajaxApplicationPagesRemoved(IAjaxApplicationPage... ajaxApplicationPages);
}
