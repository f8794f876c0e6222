package net.galbenia.ajax.model;

/**
 * Registration of a value of type T that exposes it and can be undone.
 */
public interface IRegistration<T> {
	public void unregister();
	public T getType();
}
