package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResource;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The RegistryManager interface defines the contract/protocol for accessing the ManagedResource Registry.
 */
public interface RegistryManager {

    /**
     * This must be called before the Registry can be consumed with any useful data.
     * 
     * @param userNameAndPassword - the initialization properties
     */
    public void init(Map<String,String> userNameAndPassword);
	
	/**
	 * Returns a ManagedResource for a unique id.
	 * 
	 * @param resourceId - the unique id of the resource being search for.
	 * @return - the ManagedResource with the given id.
	 * @throws RegistryException
	 */
	public ManagedResource getManagedResourceById(String resourceId) throws RegistryException;
	
	/**
	 * Returns a list of ManagedResources for a given resource type.
	 * 
	 * @param resourceType - the type of resource being searched for.
	 * @return the list of ManagedResource whose type matches the resourceType.
	 * @throws RegistryException if the criteria cannot be met.
	 */
	public Collection<? extends ManagedResource> getManagedResourcesByType(String resourceType) throws RegistryException;

	/**
	 * Returns a list of ManagedResources for a given service type.
	 * 
	 * @param serviceType - the type of service being searched for.
	 * @return the list of ManagedResource objects (empty List if none found).
	 * @throws RegistryException if the criteria cannot be met.
	 */
	public Collection<? extends ManagedResource> getManagedResourcesByServiceType(String serviceType) throws RegistryException;

	/**
	 * Returns a list of ManagedResources matching the given set of criteria - key value
	 * pairs matching Resource Properties.
	 * 
	 * @param propertyName - the name of the property being searched for, such as "location".
	 * @param propertyValue - the string value of the property being searched for, such as "Denver".
	 * @return the list of ManagedResource objects. Could be an empty List, if none found.
	 * @throws RegistryException if the criteria cannot be met.
	 */
	public Collection<? extends ManagedResource> getManagedResourcesByProperty(String propertyName, String propertyValue) throws RegistryException;

	/**
	 * Gets the list of ManagedResources that match the namePattern.  The name of the
	 * ManagedResource is determined by the property with a name that equals "friendlyName".
	 * <p>
	 * An optional asterisk wildcard (*) can be used to search for ManagedResource
	 * objects whose name beings with the namePattern.
	 * The name can be an IP address or an FQDN (Fully Qualified Domain Name). <p/>
	 * 
	 * <code>
	 * <ul><li>Example: test**</li><li>Example: 203.0.113.24</li>
	 * <li>Example: abc-*</li></ul></code>
	 * 
	 * @param namePattern the pattern used to match against the resource name or IP address
	 * @return the list of ManagedResource objects that match the namePattern.
	 * @throws RegistryException if the criteria cannot be met.
	 */
	public Collection<? extends ManagedResource> getManagedResourcesByName(String namePattern) throws RegistryException;
	
	/**
	 * Gets the list of all Managed Resources (no matter their status).
	 * 
	 * @return - a list of All resource in the Registry.
	 * @throws RegistryException
	 */
	public Collection<? extends ManagedResource> getAllManagedResources() throws RegistryException;

	/**
	 * Creates a new ManagedResource based on the XML definition passed as input.
	 * 
	 * @param managedResourceString
	 *            the XML definition of the ManagedResource
	 * @return the created ManagedResource
	 * @throws RegistryException
	 *             if the ManagedResource cannot be created
	 */
	public ManagedResource createManagedResource(String managedResourceString) throws RegistryException;
	
	/**
	 * Creates a new ManagedResource based on the Properties passed as input.
	 * 
	 * @param managedResourceProperties - ManagedResource properties composed in java.util.Properties format.
	 * @return the created ManagedResource
	 */
	public ManagedResource createManagedResource(Properties managedResourceProperties) throws RegistryException;
	

	/**
	 * Creates a list of new ManagedResource based on the XML definition passed as input.
	 * 
	 * @param managedResourcesXml
	 *            the XML definition of a list of ManagedResource
	 * 
	 * @return a list of ManagedResource
	 * @throws RegistryException
	 *             if the ManagedResources cannot be created
	 */
	public List<ManagedResource> createManagedResources(String managedResourcesXml) throws RegistryException;

	
    /**
     * Create a ManagedResource in the Registry.
     * 
     * @param managedResource - the new resource to be added.
     * @throws RegistryException
     */
    public void createManagedResource(ManagedResource managedResource) throws RegistryException;
    
    /**
     * Create a List of ManagedResource's in the Registry.
     * 
     * @param managedResourceList - the new resources to be added.
     * @throws RegistryException
     */
    public void createManagedResource(List<ManagedResource> managedResourceList) throws RegistryException;

    
	/**
	 * Updates a ManagedResource based on the XML definition passed as input.
	 * 
	 * @param managedResourceXml
	 *            the XML definition of a ManagedResource
	 * 
	 * @return the updated ManagedResource
	 * @throws RegistryException
	 *             if the ManagedResource cannot be updated
	 */
	public ManagedResource updateManagedResource(String managedResourceXml) throws RegistryException;
	
	/**
	 * Updates a list of ManagedResource based on the XML definition passed as input.
	 * 
	 * @param managedResourcesXml
	 *            the XML definitions of a list of ManagedResource
	 * 
	 * @return a list of ManagedResource
	 * @throws RegistryException
     *             if the ManagedResources cannot be updated
	 */
	public List<ManagedResource> updateManagedResources(String managedResourcesXml) throws RegistryException;
	
	/**
	 * Updates a ManagedResource based on the parameters passed
	 * in.
     * 
     * @param resourceId
     *            the unique identifier of the resource
     * @param resourceType
     *            the type of the resource
	 * @param releaseNumber
	 *            the release number of the resource
	 * @param friendlyName
	 *            the user friendly display name of the resource
	 * @param description
	 *            the optional textual description of the resource
	 * @param managementUrl
	 *            URL used to manage the resource
     * @param properties
     *            optional Resource property name/value pairs.  Can be null.
	 * 
	 * @return the updated ManagedResource
     * @throws RegistryException
     *             if the ManagedResource cannot be updated
	 */
	public ManagedResource updateManagedResource(String resourceId, String resourceType, String releaseNumber, String friendlyName, String description, URL managementUrl, Map<String, String> properties) throws RegistryException;
	
	/**
     * Delete a ManagedResource by the ManagedResource identifier.
     * 
     * @param resourceId - the id of the resource being requested to delete.
     * @throws RegistryException
     */
    public void deleteManagedResourceById(String resourceId) throws RegistryException;
    
    /**
     * Delete ManagedResources by their ManagedResource identifiers.
     * 
     * @param resourceIdList - the list of resource Id's being requested to delete.
     * @return the List of id's that were deleted as a Strings separated by commas, i.e.
     * &lt;id&gt;,&lt;id&gt;,&lt;id&gt; etc...
     * @throws RegistryException
     */
    public String deleteManagedResourceById(List<String> resourceIdList) throws RegistryException;

	/**
	 * Registers new resource schema.
	 * 
	 * @param resourceTypeSchemaXml
	 *            the xml definition of the resource schema
	 * @throws RegistryException
	 *             if the resource schema cannot be registered
	 */
	public void registerResourceTypeSchema(String resourceTypeSchemaXml) throws RegistryException;
	
	/**
	 * Registers a service type and the ways to handle this service type.
	 * 
	 * @param serviceType
	 *            the xml definition of the service type
	 * @throws RegistryException
	 *             if the service type cannot be registered
	 */
	public void registerServiceType(String serviceType) throws RegistryException;
	
	/**
	 * Registers default properties belonging to a particular element type.
	 * 
	 * @param resourceProperties
	 *            the xml definition of the default properties of a resource
	 * @throws RegistryException
	 *             if the properties cannot be registered
	 */ 
	public void registerResourceProperties(String resourceProperties) throws RegistryException;
	
	/**
	 * Registers default properties, service definitions and resource type schema of a particular element in one step.
	 * 
	 * @param resourceProperties
	 *            the xml definition of the default properties of a resource
     * @param serviceTypes
     *            the xml definition of the service types
     * @param resourceTypeSchemaXml
     *            the xml definition of the resource schema
	 * @throws RegistryException
	 *             if the schema cannot be registered
	 */ 
	public void registerNewSchema(String resourceProperties, String serviceTypes, String resourceTypeSchemaXml) throws RegistryException;
	
	/**
	 * Register the navigation menu item on the registry.
	 * 
	 * @param navigationMenuItemAsXml
	 *            - the navigation Menu Item as XML
	 */
	public void registerNavigationMenuItem(String navigationMenuItemAsXml) throws RegistryException;
	                                                                                                                                                  
	/**
     * Deregister the navigation menu item on the registry.
     * 
	 * @param navigationMenuItemId
	 *            - the navigation menu item Id
	 */
	public void deregisterNavigationMenuItem(String navigationMenuItemId) throws RegistryException;
}
