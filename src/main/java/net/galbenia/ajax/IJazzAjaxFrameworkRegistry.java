/*
 * Declares the read side for the framework's model objects, covering the same eight kinds that
 * IJazzAjaxFrameworkRegistration accepts. Each kind has a find method taking one String key and a
 * getAll method returning a List of that kind.
 */
package net.galbenia.ajax;

import java.util.List;

import net.galbenia.ajax.model.IAjaxApplication;
import net.galbenia.ajax.model.IAjaxApplicationPage;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleAlias;
import net.galbenia.ajax.model.IApplicationPagesBinding;
import net.galbenia.ajax.model.ICSSBindingSet;
import net.galbenia.ajax.model.IGlobalProperty;
import net.galbenia.ajax.model.IWebBundle;

/**
 * Interface definition for registry types supported by the Jazz Ajax Framework.
 */
public interface IJazzAjaxFrameworkRegistry {

	public abstract IAjaxModule findAjaxModule(String id);

	/**
	 * Web bundles are the one kind looked up by a resource base rather than by an id.
	 */
	public abstract IWebBundle findWebBundle(String resourceBase);

	public abstract IAjaxApplication findAjaxApplication(String id);

	public abstract IAjaxApplicationPage findAjaxApplicationPage(String id);

	public abstract ICSSBindingSet findCSSBindingSet(String id);

	public abstract IApplicationPagesBinding findApplicationPagesBinding(String id);

	public abstract IGlobalProperty findGlobalProperty(String id);

	public abstract IAjaxModuleAlias findAjaxModuleAlias(String id);

	/**
	 * The getAll methods follow the same order of kinds as the find methods above, one List per
	 * kind.
	 */
	public abstract List<IAjaxModule> getAllAjaxModules();

	public abstract List<IWebBundle> getAllWebBundles();

	public abstract List<IAjaxApplication> getAllAjaxApplications();

	public abstract List<IAjaxApplicationPage> getAllAjaxApplicationPages();

	public abstract List<ICSSBindingSet> getAllCSSBindingSets();

	public abstract List<IApplicationPagesBinding> getAllApplicationPagesBindings();

	public abstract List<IGlobalProperty> getAllGlobalProperties();

	public abstract List<IAjaxModuleAlias> getAllAjaxModuleAlias();

}
