package net.galbenia.ajax.internal;

import net.galbenia.ajax.model.IGlobalProperty;

/**
 * Listener interface to notify listeners about changes to the registry of available
 * global properties.
 */
public interface IGlobalPropertyListener
{
	/**
	 * Notifies the listeners that a set of global properties have become available.
	 * 
	 * @param globalProperties
	 *            the array of IGlobalProperties
	 */
	public void globalPropertiesAdded(final IGlobalProperty... globalProperties);

	/**
	 * Notifies the listeners that a set of global properties have been removed.
	 * 
	 * @param globalProperties
	 *            the array of IGlobalProperties
	 */
	public void globalPropertiesRemoved(IGlobalProperty... globalProperties);
}
