package net.galbenia.ajax.internal;

import net.galbenia.ajax.model.IAjaxApplication;

/**
 * Listener interface to notify listeners about changes to the registry of available
 * ajax applications.
 */
public interface IAjaxApplicationListener
{
	/**
	 * Notifies the listeners that a set of ajax applications have become available.
	 * 
	 * @param ajaxApplications
	 *            the array of IAjaxApplications
	 */
	public void ajaxApplicationsAdded(final IAjaxApplication... ajaxApplications);

	/**
	 * Notifies the listeners that a set of ajax applications have been removed.
	 * 
	 * @param ajaxApplications
	 *            the array of IAjaxApplications
	 */
	public void ajaxApplicationsRemoved(IAjaxApplication... ajaxApplications);
}
