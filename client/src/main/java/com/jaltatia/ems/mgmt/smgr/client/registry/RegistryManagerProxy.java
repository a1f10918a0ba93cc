package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResource;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The RegistryManagerProxy delegates all calls to a REST web service based
 * System Manager RegistryManager, which is created lazily on first use.
 * <p>
 * The delegate is only created if the security.server.fqdn system property
 * is set; otherwise requests fail with an IllegalStateException.
 * The InitProperties passed to init are handed to the delegate when it is created.
 * </p>
 */
public class RegistryManagerProxy implements RegistryManager {

	/**
	 * This is kept as a separate copy, so changes the caller makes to its map after init have no
	 * effect.
	 */
	private Map<String,String> initProperties = new HashMap<String,String>();

	/**
	 * This field stays null until the first request that succeeds in creating the delegate. Access
	 * to it is not synchronized.
	 */
	private RegistryManager registryManager = null;  
	
	/**
	 * Stores the initialization properties used when the delegate
	 * RegistryManager is created.
	 * 
	 * @param initProperties - the initialization properties
	 */
	public void init(Map<String,String> initProperties) {
		Validate.notNull(initProperties);
		// Repeated calls merge into the existing map rather than replacing it. For example,
		// init({a=1}) followed by init({b=2}) holds both entries.
		this.initProperties.putAll(initProperties);
	}
	
	/**
	 * Gets an instance of a RegistryManager implementation.
	 * 
	 * @return the delegate RegistryManager
	 */
	private RegistryManager getDelegate() {
		// The delegate is created once and then reused. Calling init after the first request does
		// not update it.
		if ( null == this.registryManager ) {
			if ( this.isSecurityServerConfigured() ) {
				this.registryManager = new RestWsBasedSmgrRegistryManager();
				// The delegate gets the map this proxy owns, so later init calls change the map
				// the delegate already holds.
				this.registryManager.init(this.initProperties);
			} else {
				// This failure leaves the field null, so every later call checks the system
				// property again and can succeed once the property is set.
				throw new IllegalStateException("Security Server is not configured. Cannot process request.");
			}
		}
		
		return this.registryManager;
	}
	
	/**
	 * Determine if the security server has been configured in this JVM.
	 * 
	 * @return true if the security server has been configured.
	 */
	private boolean isSecurityServerConfigured() {
		// the "security.server.fqdn" system property must be set;
		// if it is not set this variable will be null.
		String securityServer = System.getProperty("security.server.fqdn");
		// Only presence is checked. An empty value still counts as configured.
		return ( null != securityServer );
	}

	public ManagedResource getManagedResourceById(String resourceId) throws RegistryException {
		return this.getDelegate().getManagedResourceById(resourceId);
	}

	public Collection<? extends ManagedResource> getManagedResourcesByType(String resourceType) throws RegistryException {
		return this.getDelegate().getManagedResourcesByType(resourceType);
	}

	public Collection<? extends ManagedResource> getManagedResourcesByServiceType(String serviceType) throws RegistryException {		
		return this.getDelegate().getManagedResourcesByServiceType(serviceType);
	}

	public Collection<? extends ManagedResource> getManagedResourcesByProperty(String propertyName, String propertyValue) throws RegistryException {
		return this.getDelegate().getManagedResourcesByProperty(propertyName, propertyValue);
	}

	public Collection<? extends ManagedResource> getManagedResourcesByName(String namePattern) throws RegistryException {
		return this.getDelegate().getManagedResourcesByName(namePattern);
	}
	
	public Collection<? extends ManagedResource> getAllManagedResources() throws RegistryException {
		return this.getDelegate().getAllManagedResources();
	}
	
	public ManagedResource createManagedResource(String managedResourceString) throws RegistryException {
		return this.getDelegate().createManagedResource(managedResourceString);
	}
	
	public ManagedResource createManagedResource(Properties managedResourceProperties) throws RegistryException {
		return this.getDelegate().createManagedResource(managedResourceProperties);
	}	
	
	public List<ManagedResource> createManagedResources(String managedResourceXml) throws RegistryException {
		return this.getDelegate().createManagedResources(managedResourceXml);
	}

	public void createManagedResource(ManagedResource managedResource) throws RegistryException {	
		this.getDelegate().createManagedResource(managedResource);
	}

	public void createManagedResource(List<ManagedResource> managedResources) throws RegistryException {
		this.getDelegate().createManagedResource(managedResources);
	}


	public ManagedResource updateManagedResource(String managedResourceString) throws RegistryException {
		return this.getDelegate().updateManagedResource(managedResourceString);
	}
	
	public List<ManagedResource> updateManagedResources(String managedResourceXml) throws RegistryException {
		return this.getDelegate().updateManagedResources(managedResourceXml);
	}
	
	public ManagedResource updateManagedResource(String resourceId, String resourceType, 
			String releaseNumber, String friendlyName, String description, 
			URL managementUrl, Map<String, String> properties) throws RegistryException {
		return this.getDelegate().updateManagedResource(
				resourceId, resourceType, releaseNumber, friendlyName,
				description, managementUrl, properties);
	}
	
	public void deleteManagedResourceById(String resourceId) throws RegistryException {
		this.getDelegate().deleteManagedResourceById(resourceId);
	}
	
	public String deleteManagedResourceById(List<String> resourceIdList) throws RegistryException {
		return this.getDelegate().deleteManagedResourceById(resourceIdList);
	}

	public void registerResourceTypeSchema(String resourceTypeSchemaXml) throws RegistryException {
		this.getDelegate().registerResourceTypeSchema(resourceTypeSchemaXml);
	}
	
	public void registerServiceType(String serviceTypeXml) throws RegistryException {
		this.getDelegate().registerServiceType(serviceTypeXml);
	}
	
	public void registerResourceProperties(String resourceProperties) throws RegistryException {
		this.getDelegate().registerResourceProperties(resourceProperties);
	}

	public void registerNewSchema(String resourceProperties, String serviceTypeXml, String resourceTypeSchemaXml) throws RegistryException{
		this.getDelegate().registerNewSchema(resourceProperties, serviceTypeXml, resourceTypeSchemaXml);
	}

	public void registerNavigationMenuItem(String navigationMenuItemAsXml)  throws RegistryException{
	    // This check runs before the delegate is looked up, so a blank argument fails with a
	    // validation error even when the security server is not configured.
	    Validate.notEmpty(navigationMenuItemAsXml);
	    this.getDelegate().registerNavigationMenuItem(navigationMenuItemAsXml);
	    
	}

	public void deregisterNavigationMenuItem(String navigationMenuItemId)
			throws RegistryException {
	    // Checked here for the same reason as registration: a bad id fails before any delegate is
	    // created.
	    Validate.notEmpty(navigationMenuItemId);
	    this.getDelegate().deregisterNavigationMenuItem(navigationMenuItemId);
	    
	}
}
