package net.galbenia.ajax.model;

/**
 * Interface that provides required property value
 */
public interface IRequiredPropertyProvider {

	/**
	 * Returns the value for the property
	 * 
	 * @param propertyId
	 *            the property Id
	 * @param request
	 *            the request
	 * @return required property value
	 */
	char[] getRequiredProperty(String propertyId, IAjaxModuleHttpRequest request);
}
