package com.jaltatia.ems.mgmt.smgr.client.datastructure;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The ManagedResource interface defines various methods that are used to access
 * information about a Managed Resource.
 */
public interface ManagedResource {

	/**
	 * Get the id of this ManagedResource.
	 * 
	 * @return the managed resource identifier.
	 */
	public String getId();

	/**
	 * Get the description of this ManagedResource
	 * 
	 * @return the description of this ManagedResource
	 */
	public String getDescription();

	/**
	 * Set the description of this ManagedResource
	 * 
	 * @param description
	 *            - the description of the resource
	 */
	public void setDescription(String description);

	/**
	 * Get the name of this ManagedResource
	 * 
	 * @return the name of this ManagedResource
	 */
	public String getFriendlyName();

	/**
	 * Set the name of this ManagedResource
	 * 
	 * @param friendlyName
	 *            - the name of this managed resource
	 */
	public void setFriendlyName(String friendlyName);

	/**
	 * Get the management url for this ManagedResource
	 * 
	 * @return A URL for accessing this ManagedResource
	 */
	public URL getManagementUrl();

	/**
	 * Set the management url for this ManagedResource
	 * 
	 * @param url
	 *            A URL for accessing this ManagedResource
	 */
	public void setManagementUrl(URL url);

	/**
	 * Get the type of this ManagedResource
	 * 
	 * @return the type of this ManagedResource
	 */
	public String getType();

	/**
	 * Get the release number of this ManagedResource
	 * 
	 * @return the release number of this ManagedResource
	 */
	public String getReleaseNum();

	/**
	 * Set the release number of this ManagedResource
	 * 
	 * @param releaseNum
	 *            the release number of this ManagedResource
	 */
	public void setReleaseNum(String releaseNum);

	/**
	 * Returns the value of the specified resource property. If the property
	 * does not exist in the resource, this will return null.
	 * 
	 * @param propertyName
	 *            - the name of the MangedResoure property being requested
	 * @return - the String value of the property
	 */
	public String getProperty(String propertyName);

	/**
	 * Sets the value of the specified resource property.
	 * 
	 * @param propertyName
	 *            - the name of the Managed Resource's property being set
	 * @param propertyValue
	 *            - the value of the Managed Resource's property being set
	 */
	public void setProperty(String propertyName, String propertyValue);

	/**
	 * Returns a map of the properties of this Resource
	 * 
	 * @return a map of the properties of this Resource
	 */
	public Map<String, String> getProperties();

	/**
	 * Returns the list of service types supported by this ManagedResource
	 * 
	 * @return the list of service types supported by this ManagedResource
	 */
	public List<String> getSupportedServices();

	/**
	 * Converts this ManagedResource to a java.util.Properties object so that it
	 * may be persisted.
	 * 
	 * @return the ManagedResource properties in java.util.Properties form.
	 */
	public Properties toProperties();

}
