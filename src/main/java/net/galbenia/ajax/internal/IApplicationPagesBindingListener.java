package net.galbenia.ajax.internal;

import net.galbenia.ajax.model.IApplicationPagesBinding;

/**
 * Listener interface to notify listeners about changes to the registry of available
 * application pages bindings.
 */
public interface IApplicationPagesBindingListener
{
	/**
	 * Notifies the listeners that a set of application pages bindings have become available.
	 * 
	 * @param applicationPagesBindings
	 *            the array of IApplicationPagesBindings
	 */
	public void applicationPagesBindingsAdded(final IApplicationPagesBinding... applicationPagesBindings);

	/**
	 * Notifies the listeners that a set of application pages bindings have been removed.
	 * 
	 * @param applicationPagesBindings
	 *            the array of IApplicationPagesBindings
	 */
	public void applicationPagesBindingsRemoved(IApplicationPagesBinding... applicationPagesBindings);
}
