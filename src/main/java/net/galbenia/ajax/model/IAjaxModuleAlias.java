package net.galbenia.ajax.model;

public interface IAjaxModuleAlias {
	//This is the alias name, i.e. the displayable name
	public String getAlias(); 
	//This is the id of the IAjaxModule
	public String getId();
}
