package net.galbenia.ajax;

import net.galbenia.ajax.model.IAjaxApplication;
import net.galbenia.ajax.model.IAjaxApplicationPage;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleAlias;
import net.galbenia.ajax.model.IApplicationPagesBinding;
import net.galbenia.ajax.model.ICSSBindingSet;
import net.galbenia.ajax.model.IGlobalProperty;
import net.galbenia.ajax.model.IRegistration;
import net.galbenia.ajax.model.IWebBundle;
import net.galbenia.ajax.model.IWebBundleRegistration;

/**
 * Interface definition for registration types supported by the Jazz Ajax Framework
 * IJazzAjaxFrameworkRegistry implementations.
 *  
 */
@SuppressWarnings("unchecked")
public interface IJazzAjaxFrameworkRegistration
{
	/**
	 * Registers an IWebBundle implementation and returns an
	 * IWebBundleRegistration representing the registration. A
	 * JazzAjaxFrameworkException is thrown if registration fails.
	 * 
	 * @param webBundle
	 *            the IWebBundle implementation to be registered
	 * @return IWebBundleRegistration the registration object representing
	 *         registration
	 */
	public abstract IWebBundleRegistration registerWebBundle(
			IWebBundle webBundle) throws JazzAjaxFrameworkException;

	/**
	 * Registers an array of IWebBundle implementations and returns an array of
	 * IWebBundleRegistration objects representing each registration. If
	 * registration for any one webBundle fails, a
	 * JazzAjaxFrameworkException is thrown.
	 * 
	 * @param webBundles
	 *            the array of IWebBundle implementations to be registered
	 * @return IWebBundleRegistration[] the array of registration objects
	 *         representing the registration of the IWebBundles
	 */
	public abstract IWebBundleRegistration[] registerWebBundles(
			IWebBundle... webBundles) throws JazzAjaxFrameworkException;

	/**
	 * Registers an IAjaxModule implementation and returns an
	 * IRegistration representing the registration. A
	 * JazzAjaxFrameworkException is thrown if registration fails.
	 * 
	 * @param ajaxModule
	 *            the IAjaxModule implementation to be registered
	 * @return IRegistration the registration object representing
	 *         registration
	 */
	public abstract IRegistration<IAjaxModule> registerAjaxModule(
			IAjaxModule ajaxModule) throws JazzAjaxFrameworkException;

	/**
	 * Registers an array of IAjaxModule implementations and returns an array of
	 * IRegistration objects representing each registration. If
	 * registration for any one ajaxModule fails, a
	 * JazzAjaxFrameworkException is thrown.
	 * 
	 * @param ajaxModules
	 *            the array of IAjaxModule implementations to be registered
	 * @return IRegistration[] the array of registration objects
	 *         representing the registration of the IAjaxModules
	 */
	public abstract IRegistration<IAjaxModule>[] registerAjaxModules(
			IAjaxModule... ajaxModules) throws JazzAjaxFrameworkException;

	/**
	 * Registers an IAjaxApplication implementation and returns an
	 * IRegistration representing the registration. A
	 * JazzAjaxFrameworkException is thrown if registration fails.
	 * 
	 * @param ajaxApplication
	 *            the IAjaxApplication implementation to be registered
	 * @return IRegistration the registration object representing
	 *         registration
	 */
	public abstract IRegistration<IAjaxApplication> registerAjaxApplication(
			IAjaxApplication ajaxApplication) throws JazzAjaxFrameworkException;

	/**
	 * Registers an array of IAjaxApplication implementations and returns an
	 * array of IRegistration objects representing each
	 * registration. If registration for any one ajaxApplication fails, a
	 * JazzAjaxFrameworkException is thrown.
	 * 
	 * @param ajaxApplications
	 *            the array of IAjaxApplication implementations to be registered
	 * @return IRegistration[] the array of registration objects
	 *         representing the registration of the IAjaxApplications
	 */
	public abstract IRegistration<IAjaxApplication>[] registerAjaxApplications(
			IAjaxApplication... ajaxApplications)
			throws JazzAjaxFrameworkException;

	/**
	 * Registers an IAjaxApplicationPage implementation and returns an
	 * IRegistration representing the registration. A
	 * JazzAjaxFrameworkException is thrown if registration fails.
	 * 
	 * @param ajaxApplicationPage
	 *            the IAjaxApplicationPage implementation to be registered
	 * @return IRegistration the registration object
	 *         representing registration
	 */
	public abstract IRegistration<IAjaxApplicationPage> registerAjaxApplicationPage(
			IAjaxApplicationPage ajaxApplicationPage)
			throws JazzAjaxFrameworkException;

	/**
	 * Registers an array of IAjaxApplicationPage implementations and returns an
	 * array of IRegistration objects representing each
	 * registration. If registration for any one ajaxApplicationPage fails, a
	 * JazzAjaxFrameworkException is thrown.
	 * 
	 * @param ajaxApplicationPages
	 *            the array of IAjaxApplicationPage implementations to be
	 *            registered
	 * @return IRegistration[] the array of registration
	 *         objects representing the registration of the
	 *         IAjaxApplicationPages
	 */
	public abstract IRegistration<IAjaxApplicationPage>[] registerAjaxApplicationPages(
			IAjaxApplicationPage... ajaxApplicationPages)
			throws JazzAjaxFrameworkException;

	/**
	 * Registers an ICSSBindingSet implementation and returns an
	 * IRegistration representing the registration. A
	 * JazzAjaxFrameworkException is thrown if registration fails.
	 * 
	 * @param cssBindingSet
	 *            the ICSSBindingSet implementation to be registered
	 * @return IRegistration the registration object representing
	 *         registration
	 */
	public abstract IRegistration<ICSSBindingSet> registerCSSBindingSet(
			ICSSBindingSet cssBindingSet) throws JazzAjaxFrameworkException;

	/**
	 * Registers an array of ICSSBindingSet implementations and returns an array
	 * of IRegistration objects representing each registration. If
	 * registration for any one cssBindingSet fails, a
	 * JazzAjaxFrameworkException is thrown.
	 * 
	 * @param cssBindingSets
	 *            the array of ICSSBindingSet implementations to be registered
	 * @return IRegistration[] the array of registration objects
	 *         representing the registration of the ICSSBindingSets
	 */
	public abstract IRegistration<ICSSBindingSet>[] registerCSSBindingSets(
			ICSSBindingSet... cssBindingSets) throws JazzAjaxFrameworkException;

	/**
	 * Registers an IApplicationPagesBinding implementation and returns an
	 * IRegistration representing the registration. A
	 * JazzAjaxFrameworkException is thrown if registration fails.
	 * 
	 * @param applicationPagesBinding
	 *            the IApplicationPagesBinding implementation to be registered
	 * @return IRegistration the registration object
	 *         representing registration
	 */
	public abstract IRegistration<IApplicationPagesBinding> registerApplicationPagesBinding(
			IApplicationPagesBinding applicationPagesBinding)
			throws JazzAjaxFrameworkException;

	/**
	 * Registers an array of IApplicationPagesBinding implementations and
	 * returns an array of IRegistration objects
	 * representing each registration. If registration for any one
	 * applicationPagesBinding fails, a JazzAjaxFrameworkException is thrown.
	 * 
	 * @param applicationPagesBindings
	 *            the array of IApplicationPagesBinding implementations to be
	 *            registered
	 * @return IRegistration[] the array of registration
	 *         objects representing the registration of the
	 *         IApplicationPagesBindings
	 */
	public abstract IRegistration<IApplicationPagesBinding>[] registerApplicationPagesBindings(
			IApplicationPagesBinding... applicationPagesBindings)
			throws JazzAjaxFrameworkException;

	/**
	 * Registers an IGlobalProperty implementation and returns an
	 * IRegistration representing the registration. A
	 * JazzAjaxFrameworkException is thrown if registration fails.
	 * 
	 * @param globalProperty
	 *            the IGlobalProperty implementation to be registered
	 * @return IRegistration the registration object representing
	 *         registration
	 */
	public abstract IRegistration<IGlobalProperty> registerGlobalProperty(
			IGlobalProperty globalProperty) throws JazzAjaxFrameworkException;

	/**
	 * Registers an array of IGlobalProperty implementations and returns an
	 * array of IRegistration objects representing each
	 * registration. If registration for any one globalProperty fails, a
	 * JazzAjaxFrameworkException is thrown.
	 * 
	 * @param globalProperties
	 *            the array of IGlobalProperty implementations to be registered
	 * @return IRegistration[] the array of registration objects
	 *         representing the registration of the IGlobalProperties
	 */
	public abstract IRegistration<IGlobalProperty>[] registerGlobalProperties(
			IGlobalProperty... globalProperties)
			throws JazzAjaxFrameworkException;

	/**
	 * Registers an IAjaxModuleAlias implementation and returns an
	 * IRegistration representing the registration. A
	 * JazzAjaxFrameworkException is thrown if registration fails.
	 * 
	 * @param ajaxModuleAlias
	 *            the IAjaxModuleAlias implementation to be registered
	 * @return IRegistration the registration object representing
	 *         registration
	 */
	public abstract IRegistration<IAjaxModuleAlias> registerAjaxModuleAlias(
			IAjaxModuleAlias ajaxModuleAlias)
			throws JazzAjaxFrameworkException;

	/**
	 * Registers an array of IAjaxModuleAlias implementations and returns an
	 * array of IRegistration objects representing each
	 * registration. If registration for any one ajaxModuleAlias fails, a
	 * JazzAjaxFrameworkException is thrown.
	 * 
	 * @param ajaxModuleAliases
	 *            the array of IAjaxModuleAlias implementations to be registered
	 * @return IRegistration[] the array of registration objects
	 *         representing the registration of the IAjaxModuleAliases
	 */
	public abstract IRegistration<IAjaxModuleAlias>[] registerAjaxModuleAliases(
			IAjaxModuleAlias... ajaxModuleAliases)
			throws JazzAjaxFrameworkException;

}
