/*
 * Registration of a web bundle that can also be told its extension points changed.
 */
package net.galbenia.ajax.model;

public interface IWebBundleRegistration extends IRegistration<IWebBundle> {
	public void extensionPointsUpdated();
}
