package com.novell.application.zenworks.services.utils;

/**
* 	service description interface shipped with
* 	zen services
*/
public interface ZenXmdfInterface {
	
	/**
	*	sets helpstring for service
	*	@param helpstring
	*/
	public void setHelp(String helpstring);
	
	/**
	*	sets the name of the service
	*	@param name
	*/
	public void setName(String name);
	
	/**
	*	this sets the on screen display name
	*	@param displayName
	*/
	public void setDisplayName(String displayName);
	
	/**
	*	returns helpstring for service
	*	@return helpstring
	*/
	public String getHelp();
	
	/**
	*	returns the name of the service
	*	@return name
	*/
	public String getName();

} //end ZenXmdfInterface
