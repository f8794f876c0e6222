package net.galbenia.ajax.internal;

import net.galbenia.ajax.model.ICSSBindingSet;

/**
 * Listener interface to notify listeners about changes to the registry of available
 * CSS binding sets.
 */
public interface ICSSBindingSetListener
{
	/**
	 * Notifies the listeners that a set of CSS binding sets have become available.
	 * 
	 * @param cssBindingSets
	 *            the array of ICSSBindingSets
	 */
	public void cssBindingSetsAdded(final ICSSBindingSet... cssBindingSets);

	/**
	 * Notifies the listeners that a set of CSS binding sets have been removed.
	 * 
	 * @param cssBindingSets
	 *            the array of ICSSBindingSets
	 */
	public void cssBindingSetsRemoved(ICSSBindingSet... cssBindingSets);
}
