package net.galbenia.ajax.internal;

import net.galbenia.ajax.model.IAjaxModule;

/**
 * Listener interface to notify listeners about changes to the registry of available
 * ajax modules.
 */
public interface IAjaxModuleListener
{
	/**
	 * Notifies the listeners that a set of ajax modules have become available.
	 * 
	 * @param ajaxModules
	 *            the array of IAjaxModules
	 */
	public void ajaxModulesAdded(final IAjaxModule... ajaxModules);

	/**
	 * Notifies the listeners that a set of ajax modules have been removed.
	 * 
	 * @param ajaxModules
	 *            the array of IAjaxModules
	 */
	public void ajaxModulesRemoved(IAjaxModule... ajaxModules);
}
