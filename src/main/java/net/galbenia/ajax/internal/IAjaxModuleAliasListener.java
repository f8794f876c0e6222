package net.galbenia.ajax.internal;

import net.galbenia.ajax.model.IAjaxModuleAlias;

/**
 * Listener interface to notify listeners about changes to the registry of available
 * ajax module aliases.
 */
public interface IAjaxModuleAliasListener
{
	/**
	 * Notifies the listeners that a set of ajax module aliases have become available.
	 * 
	 * @param ajaxModuleAliases
	 *            the array of IAjaxModuleAliases
	 */
	public void ajaxModuleAliasesAdded(final IAjaxModuleAlias... ajaxModuleAliases);

	/**
	 * Notifies the listeners that a set of ajax module aliases have been removed.
	 * 
	 * @param ajaxModuleAliases
	 *            the array of IAjaxModuleAliases
	 */
	public void ajaxModuleAliasesRemoved(IAjaxModuleAlias... ajaxModuleAliases);
}
