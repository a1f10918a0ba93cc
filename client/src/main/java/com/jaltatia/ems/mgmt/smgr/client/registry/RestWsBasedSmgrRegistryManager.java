/*
 * Implements RegistryManager by turning each query, create, update, delete and schema-registration
 * call into an HTTP POST of form parameters to the registry web service, and parses the XML
 * replies into ManagedResource objects. Each operation first resolves its endpoint through
 * getServiceUrl, then builds a parameter map whose "action" entry (query, add, delete or save)
 * tells requests on a shared URL apart. It then sends the map through getResponseFromRegistry,
 * which gives the credentials stored by init to a new RestWsCallExecutor. init must run before any
 * remote call, because every request carries those credentials. Create calls query the resource
 * type through loadResourceType before saving, and updates go through the same saveManagedResource
 * request as creation.
 */
package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResource;
import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResourceImpl;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class is used to communicate with MAS using RESTful web service.
 */
class RestWsBasedSmgrRegistryManager implements RegistryManager {

	/**
	 * Credentials are set only by init and stay null until then; every registry request and every
	 * navigation menu call passes them on.
	 */
	private String username;
	private String password;

	@Override
	public void init(Map<String, String> properties) {
		Validate.notNull(properties);
		// The keys are the literal "username" and "password"; an absent key gives null, which the
		// notEmpty checks below reject.
		username = properties.get("username");
		password = properties.get("password");
		Validate.notEmpty(username, "Registry username is null or empty.");
		Validate.notEmpty(password, "Registry user password is null or empty.");
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public ManagedResource getManagedResourceById(String resourceId) throws RegistryException {
		Validate.notEmpty(resourceId, "Resource ID is null or empty.");
		ManagedResource result = null;

		// getServiceUrl throws ServiceNotFoundException before any network call when the key
		// resolves to no URL text.
		String serviceUrl = getServiceUrl(WebServiceUrlNames.GET_MANAGED_RESOURCE_BY_ID, "No service defined to query managed resource based on ID.");

		// This key resolves to the same URL as the add and delete requests, so only these
		// parameters, above all "action", tell the requests apart.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("elementId", resourceId);
		parameters.put("action", "query");

		String resourceString = getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);

		List<ManagedResource> managedResources = RegistryUtils.buildManagedResourcesFromXmlResponse(resourceString);

		// The reply is parsed as a list; an empty list returns null rather than throwing, and any
		// entries after the first are ignored.
		if (!managedResources.isEmpty()) {
			result = managedResources.get(0);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public Collection<? extends ManagedResource> getManagedResourcesByType(String resourceType) throws RegistryException {
		Validate.notEmpty(resourceType, "Resource type is null or empty.");

		String serviceUrl = getServiceUrl(WebServiceUrlNames.GET_MANAGED_RESOURCE_BY_TYPE, "No service defined to query managed resource based on type.");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("elementType", resourceType);
		parameters.put("action", "query");

		String resourceString = getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);

		return RegistryUtils.buildManagedResourcesFromXmlResponse(resourceString);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public Collection<? extends ManagedResource> getManagedResourcesByServiceType(String serviceType) throws RegistryException {
		Validate.notEmpty(serviceType, "Service type is null or empty.");

		String serviceUrl = getServiceUrl(WebServiceUrlNames.GET_MANAGED_RESOURCE_BY_SERVICE_TYPE,
				"No service defined to query managed resource based on supported service type.");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("serviceType", serviceType);
		parameters.put("action", "query");

		String resourceString = getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);

		return RegistryUtils.buildManagedResourcesFromXmlResponse(resourceString);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public Collection<? extends ManagedResource> getManagedResourcesByProperty(String propertyName, String propertyValue) throws RegistryException {
		Validate.notEmpty(propertyName, "Property name is null or empty.");
		// Only the name must have text; an empty property value is still sent as a query.
		Validate.notNull(propertyValue, "Property value is null.");

		String serviceUrl = getServiceUrl(WebServiceUrlNames.GET_MANAGED_RESOURCE_BY_PROPERTY, "No service defined to query managed resource based on property name.");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("propertyName", propertyName);
		parameters.put("propertyValue", propertyValue);
		parameters.put("action", "query");

		String resourceString = getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);

		return RegistryUtils.buildManagedResourcesFromXmlResponse(resourceString);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public Collection<? extends ManagedResource> getManagedResourcesByName(String namePattern) throws RegistryException {
		// The pattern is sent unchanged as the value of the "friendlyName" property, so null is
		// rejected and an empty string is allowed.
		return getManagedResourcesByProperty("friendlyName", namePattern);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public Collection<? extends ManagedResource> getAllManagedResources() throws RegistryException {
		String serviceUrl = getServiceUrl(WebServiceUrlNames.GET_ALL_MANAGED_RESOURCES, "No service defined to query all managed resources.");

		Map<String, String> parameters = new HashMap<String, String>();
		// With no selector parameter, the request carries only the query action.
		parameters.put("action", "query");

		String resourceString = getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);

		return RegistryUtils.buildManagedResourcesFromXmlResponse(resourceString);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public ManagedResource createManagedResource(String managedResourceString) throws RegistryException {
		Validate.notEmpty(managedResourceString, "Managed resource details is null or empty.");

		// The text must be in java.util.Properties format. It is read as the characters given, and
		// "elementType" must be present.
		Properties managedResourceProperties = loadPropertiesFromString(managedResourceString);

		String resourceType = managedResourceProperties.getProperty("elementType");

		// A missing or blank elementType ends in IllegalArgumentException rather than
		// RegistryException, and no remote call is made.
		if (StringUtils.hasText(resourceType)) {
			// The type is queried before the resource is built, so a failing type query throws
			// before anything is saved.
			loadResourceType(resourceType);

			ManagedResource managedResource = RegistryUtils.buildManagedResourceFromProperties(managedResourceProperties);

			List<ManagedResource> newManagedResources = RegistryUtils.buildManagedResourcesFromXmlResponse(saveManagedResource(managedResource));

			// The save reply must hold exactly one resource; zero or several both raise
			// RegistryException even though the save request has already been sent.
			if (newManagedResources.size() == 1) {
				return newManagedResources.get(0);
			} else {
				throw new RegistryException("Invalid response.");
			}
		} else {
			throw new IllegalArgumentException("Resource type not found.");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public ManagedResource createManagedResource(Properties managedResourceProperties) throws RegistryException {
		Validate.notEmpty(managedResourceProperties.toString(), "Managed resource details is null or empty.");

		// From here on the flow matches the text variant, without the parsing step.
		String resourceType = managedResourceProperties.getProperty("elementType");

		if (StringUtils.hasText(resourceType)) {
			loadResourceType(resourceType);

			ManagedResource managedResource = RegistryUtils.buildManagedResourceFromProperties(managedResourceProperties);

			List<ManagedResource> newManagedResources = RegistryUtils.buildManagedResourcesFromXmlResponse(saveManagedResource(managedResource));

			if (newManagedResources.size() == 1) {
				return newManagedResources.get(0);
			} else {
				throw new RegistryException("Invalid response.");
			}
		} else {
			throw new IllegalArgumentException("Resource type not found.");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public List<ManagedResource> createManagedResources(String managedResourceXml) throws RegistryException {
		Validate.notEmpty(managedResourceXml, "Managed resource details is null or empty.");

		// The XML goes to the registry unchanged, with no type lookup, and every resource parsed
		// from the reply is returned.
		return saveManagedResources(managedResourceXml);
	}

	/**
	 * Uses MAS WebService to save the managed resource.
	 * 
	 * @param managedResource
	 *            The managed resource to save.
	 * @return The XML string returned by the WebService.
	 * @throws RegistryException
	 */
	private String saveManagedResource(ManagedResource managedResource) throws RegistryException {
		// The resource is flattened to properties text via toProperties and getPropertiesAsString;
		// "xmlInput" set to "false" separates this request from the XML batch path in
		// saveManagedResources, and the raw reply is left for callers to parse.
		String serviceUrl = getServiceUrl(WebServiceUrlNames.MANAGED_RESOURCE_SERVICE_URL, "No service defined to add new resource.");
		Properties managedResourceProperties = managedResource.toProperties();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("element", RegistryUtils.getPropertiesAsString(managedResourceProperties));
		parameters.put("action", "add");
		parameters.put("xmlInput", "false");

		return getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);
	}

	/**
	 * Uses MAS WebService to save the managed resources using XML input file.
	 * 
	 * @param managedResourceXml
	 *            The managed resources xml text.
	 * @return The list of managed resources returned by the WebService.
	 * @throws RegistryException
	 */
	private List<ManagedResource> saveManagedResources(String managedResourceXml) throws RegistryException {
		String serviceUrl = getServiceUrl(WebServiceUrlNames.ADD_MANAGED_RESOURCES, "No service defined to add new resource.");

		Map<String, String> parameters = new HashMap<String, String>();
		// The caller's XML is passed through as is, with "xmlInput" set to "true".
		parameters.put("element", managedResourceXml);
		parameters.put("action", "add");
		parameters.put("xmlInput", "true");

		String resourceString = getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);

		return RegistryUtils.buildManagedResourcesFromXmlResponse(resourceString);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void createManagedResource(ManagedResource managedResource) throws RegistryException {
		Validate.notNull(managedResource);
		String resourceType = managedResource.getType();
		loadResourceType(resourceType);
		// The save reply is discarded; only the executor's failure checks can make this call
		// throw.
		saveManagedResource(managedResource);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void createManagedResource(List<ManagedResource> managedResources) throws RegistryException {
		Validate.notNull(managedResources);

		// Resources are handled in list order, each with its own type query and save request; a
		// failure stops the loop, and the resources saved before it stay saved. An empty list
		// makes no calls.
		for (ManagedResource managedResource : managedResources) {
			String resourceType = managedResource.getType();
			loadResourceType(resourceType);
			saveManagedResource(managedResource);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public ManagedResource updateManagedResource(String managedResourceString) throws RegistryException {
		Properties managedResourceProperties = loadPropertiesFromString(managedResourceString);

		ManagedResource managedResource = RegistryUtils.buildManagedResourceFromProperties(managedResourceProperties);

		// The ID must come from the parsed text; without one, nothing is sent. Unlike creation, no
		// type query is made.
		if (!StringUtils.hasText(managedResource.getId())) {
			throw new RegistryException("Resource ID not found.");
		}

		return updateManagedResource(managedResource);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public List<ManagedResource> updateManagedResources(String managedResourceXml) throws RegistryException {
		Validate.notEmpty(managedResourceXml, "Resource XML is null or empty.");

		// The XML is parsed here only to check that every resource has an ID; the original string,
		// not the parsed objects, is what gets sent. A parse that yields no resources passes the
		// check.
		List<ManagedResource> managedResources = RegistryUtils.buildManagedResourceFromXmlInput(managedResourceXml);

		for (ManagedResource managedResource : managedResources) {
			if (!StringUtils.hasText(managedResource.getId())) {
				throw new RegistryException("Resource ID not found.");
			}
		}

		return saveManagedResources(managedResourceXml);
	}

	/**
	 * Updates the existing managed resource.
	 * 
	 * @param managedResource
	 *            The managed resource to be updated.
	 * @throws RegistryException
	 */
	private ManagedResource updateManagedResource(ManagedResource managedResource) throws RegistryException {
		// An update is the same "add" request that creation uses; the reply must hold exactly one
		// resource, and the error message names the resource by its friendly name.
		String updatedResourceXmlString = saveManagedResource(managedResource);

		List<ManagedResource> managedResources = RegistryUtils.buildManagedResourcesFromXmlResponse(updatedResourceXmlString);

		if (managedResources.size() != 1) {
			throw new RegistryException("Failed to update managed resource with name: " + managedResource.getFriendlyName());
		}

		return managedResources.get(0);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public ManagedResource updateManagedResource(String resourceId, String resourceType, String releaseNumber, String friendlyName, String description, URL managementURL, Map<String, String> properties) throws RegistryException {
		Validate.notEmpty(resourceId, "Resource ID can not be null or empty.");
		Validate.notEmpty(resourceType, "Resource type is null or empty.");
		Validate.notEmpty(releaseNumber, "Release number is null or empty.");
		Validate.notEmpty(friendlyName, "Friendly name is null or empty.");
		Validate.notEmpty(description, "Resource description is null or empty.");
		Validate.notNull(managementURL, "Resource management URL is null.");
		Validate.notNull(properties, "Resource properties is null.");

		// An empty map is allowed for properties, and the last constructor argument is always a
		// new empty list.
		ManagedResource managedResource = new ManagedResourceImpl(friendlyName, resourceId, description, releaseNumber, resourceType, managementURL, properties, new ArrayList<String>());

		return updateManagedResource(managedResource);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void deleteManagedResourceById(String resourceId) throws RegistryException {
		Validate.notEmpty(resourceId, "Resource ID to delete is null or empty.");
		// Deletion reuses the by-ID key with "action" set to "delete"; the reply is dropped after
		// the executor checks it.
		String serviceUrl = getServiceUrl(WebServiceUrlNames.GET_MANAGED_RESOURCE_BY_ID, "No service defined to delete resource by ID.");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("elementId", resourceId);
		parameters.put("action", "delete");

		getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public String deleteManagedResourceById(List<String> resourceIdList) throws RegistryException {
		
		Validate.notNull(resourceIdList, "Resource ID to delete is null or empty.");

		// The null check and the empty check are separate: null fails validation, while an empty
		// list passes it and ends in RegistryException below.
		if (!resourceIdList.isEmpty()) {
			String serviceUrl = getServiceUrl(WebServiceUrlNames.GET_MANAGED_RESOURCE_BY_ID, "No service defined to delete resource by ID.");

			Map<String, String> parameters = new HashMap<String, String>();
			// All IDs travel in one "elementId" value joined by listToCommaSeparatedString, so the
			// batch is a single request whose raw reply is returned.
			parameters.put("elementId", StringUtils.listToCommaSeparatedString(resourceIdList));
			parameters.put("action", "delete");

			return getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);
		}
		
		throw new RegistryException("Resource ID list is empty.");
	}

	private String getResponseFromRegistry(String serviceUrl, RestWsMethod method, Map<String, String> parameters) throws RegistryException {
		// A new executor is made for each request; it keeps no instance state, and the credentials
		// are passed on every call.
		return new RestWsCallExecutor().execute(serviceUrl, method, parameters, username, password);
	}

	/**
	 * Get the service URL for the service define by given service key.
	 * 
	 * @param serviceUrlKey
	 *            Service URL Key.
	 * @param serviceNotFoundMessage
	 *            Service not found message.
	 * @return The matching service URL.
	 * @throws ServiceNotFoundException
	 *             When no service found for given service key.
	 */
	private String getServiceUrl(String serviceUrlKey, String serviceNotFoundMessage) throws ServiceNotFoundException {
		// The URL comes from a static lookup by key; a null or blank result becomes
		// ServiceNotFoundException, a RegistryException subtype, so callers see one exception
		// family.
		String serviceUrl = RestWebServiceUrlProvider.getUrl(serviceUrlKey);

		if (!StringUtils.hasText(serviceUrl)) {
			throw new ServiceNotFoundException(serviceNotFoundMessage);
		}

		return serviceUrl;
	}

	private Properties loadPropertiesFromString(String propertiesString) throws RegistryException {
		Properties properties = new Properties();

		try {
			properties.load(new StringReader(propertiesString));
		} catch (IOException e) {
			// Properties.load declares IOException even for a StringReader; it is rethrown wrapped
			// in RegistryException.
			throw new RegistryException(e);
		}

		return properties;
	}

	/**
	 * Query the registry for the given resource type.
	 * 
	 * @param resourceType
	 *            Resource type to load.
	 * @throws RegistryException
	 */
	private void loadResourceType(String resourceType) throws RegistryException {
		String serviceUrl = getServiceUrl(WebServiceUrlNames.GET_MANAGED_RESOURCE_TYPE, "No service defined to get resource type.");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("elementType", resourceType);
		parameters.put("action", "query");

		// A reply that is empty or carries "Error:" or a failure tag throws RegistryException here
		// and stops the calling create before its save request.
		String response = getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);

		// load default properties (if available when execute the above call)
		RegistryUtils.getDefaultResourceProperties(response);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void registerResourceTypeSchema(String resourceTypeSchemaXml) throws RegistryException {
		// Standalone registration is not offered; registerNewSchema does these steps together.
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void registerServiceType(String serviceTypeXml) throws RegistryException {
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void registerResourceProperties(String resourceProperties) throws RegistryException {
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void registerNewSchema(String resourceProperties, String serviceTypeXml, String resourceTypeSchemaXml) throws RegistryException {
		Validate.notEmpty(resourceProperties, "Resource type property definition is null or empty.");
		Validate.notEmpty(resourceTypeSchemaXml, "Resource type schema definition is null or empty.");

		// The steps run in a fixed order as separate requests: messages properties, then the
		// optional service type, then the resource type with a cache refresh. A failure stops the
		// later steps, and earlier ones are not undone.
		saveResourceProperties(resourceProperties, resourceTypeSchemaXml);

		// A null or blank service type XML skips that step.
		if (StringUtils.hasText(serviceTypeXml)) {
			saveServiceType(serviceTypeXml);
		}

		saveResourceType(resourceTypeSchemaXml);
	}

	private void saveResourceType(String resourceTypeSchemaXml) throws RegistryException {
		String serviceUrl = getServiceUrl(WebServiceUrlNames.ADD_RESOURCE_TYPE, "No service defined to add new resource type.");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("elementType", resourceTypeSchemaXml);
		parameters.put("action", "save");

		// The schema is saved first, and only then is the refresh request sent to its own key.
		getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);

		serviceUrl = getServiceUrl(WebServiceUrlNames.GET_RESOURCE_TYPE_SCHEMA_UPDATE_STATUS, "No service defined to refresh schema.");

		// The map is reused, so it is cleared to make the refresh request carry only
		// "refreshCache".
		parameters.clear();
		parameters.put("refreshCache", "true");

		getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);
	}

	private void saveServiceType(String serviceTypeXml) throws RegistryException {
		String serviceUrl = getServiceUrl(WebServiceUrlNames.ADD_SERVICE_TYPE, "No service defined to add new service type.");

		Map<String, String> parameters = new HashMap<String, String>();
		// No "action" parameter is sent for this request.
		parameters.put("serviceType", serviceTypeXml);

		getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);
	}

	private void saveResourceProperties(String resourceProperties, String resourceTypeSchemaXml) throws RegistryException {
		String serviceUrl = getServiceUrl(WebServiceUrlNames.ADD_RESOURCE_TYPE_MESSAGES, "No service defined to add new resource type messages properties file.");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("messageProperties", resourceProperties);
		// The messages file name is derived from the schema XML, so the same schema must be passed
		// here as to saveResourceType.
		parameters.put("messagePropertiesFileName", RegistryUtils.getResourceTypeI18nFileName(resourceTypeSchemaXml));

		getResponseFromRegistry(serviceUrl, RestWsMethod.POST, parameters);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void registerNavigationMenuItem(String navigationMenuItemAsXml) throws RegistryException {
		Validate.notEmpty(navigationMenuItemAsXml);
		// The work is delegated to a new NavigationMenuItemRegistrar with the credentials stored
		// by init.
		new NavigationMenuItemRegistrar().registerNavigationMenuItem(navigationMenuItemAsXml, username, password);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void deregisterNavigationMenuItem(String navigationMenuItemId) throws RegistryException {
		Validate.notEmpty(navigationMenuItemId);
		new NavigationMenuItemRegistrar().deregisterNavigationMenuItem(navigationMenuItemId, username, password);
	}
}
