package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers and deregisters navigation menu items through the registry web service.
 */
final class NavigationMenuItemRegistrar {
	/**
	 * Both the add and delete calls send the action under this key, so the service tells them
	 * apart only by its value.
	 */
	private static final String ACTION_PARAMETER = "action";

	/**
	 * Register the navigation menu item on the registry.
	 * 
	 * @param navigationMenuItemAsXml
	 *            - the navigation Menu Item as XML
	 * @param userName
	 *            - the user name
	 * @param password
	 *            - the password
	 */
	void registerNavigationMenuItem(String navigationMenuItemAsXml,
			String userName, String password) throws RegistryException {
		// The XML must be non-empty. User name and password only need to be non-null, so empty
		// credentials are passed on unchanged.
		Validate.notEmpty(navigationMenuItemAsXml);
		Validate.notNull(userName);
		Validate.notNull(password);
		
		executeRegisterWsCall(navigationMenuItemAsXml, "add", userName,
				password);
	}
	
	/**
	 * Execute the register web service call to register navigation menu item.
	 * 
	 * @param navigationMenuItemAsXml
	 *            - the navigation menu item as XML
	 * @param action
	 *            - the action being invoked
	 * @param userName
	 *            - the user name
	 * @param password
	 *            - the password
	 */
	private void executeRegisterWsCall(String navigationMenuItemAsXml,
			String action, String userName, String password)
			throws RegistryException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ACTION_PARAMETER, action);
		parameters.put("navigationMenuItem", navigationMenuItemAsXml);
		executeWsCall(parameters, userName, password);
	}
	
	/**
	 * Execute the actual web service call and pass the parameters.
	 * 
	 * @param parameters
	 *            - the parameters to pass to the web service
	 * @param userName
	 *            - the user name
	 * @param password
	 *            - the password
	 */
	private void executeWsCall(Map<String, String> parameters, String userName,
			String password) throws RegistryException {
		// A new executor is created for every call, so no connection state is kept between calls.
		RestWsCallExecutor wsCallExecutor = new RestWsCallExecutor();
		wsCallExecutor.execute(getWsUrl(), RestWsMethod.POST, parameters,
				userName, password);
	}

	/**
	 * Retrieve the web service URL for navigation menu item registration.
	 * 
	 * @return - the WS URL
	 */
	private String getWsUrl() throws RegistryException {
		// The URL is looked up on every call, not cached, so a change to the configured value
		// takes effect on the next request.
		String wsUrl = RestWebServiceUrlProvider
				.getUrl(WebServiceUrlNames.NAVIGATION_MENU_ITEM_WS_URL);
		// A URL that is missing or only whitespace is treated as an unregistered service and
		// raises a RegistryException subtype. The request is never sent.
		if (StringUtils.hasText(wsUrl)) {
			return wsUrl;
		}
		throw new ServiceNotFoundException(
				"Web service not found for key: " + WebServiceUrlNames.NAVIGATION_MENU_ITEM_WS_URL);
	}

	
	/**
	 * Deregister the navigation menu item on the registry.
	 * 
	 * @param navigationMenuItemId
	 *            - the navigation menu item ID
	 * @param userName
	 *            - the user name
	 * @param password
	 *            - the password
	 */
	void deregisterNavigationMenuItem(String navigationMenuItemId,
			String userName, String password) throws RegistryException {
		// Only the item id is required for delete. The service identifies the item by the
		// "navigationMenuItemId" parameter, not by the XML body.
		Validate.notEmpty(navigationMenuItemId);
		Validate.notNull(userName);
		Validate.notNull(password);
		
		executeDeregisterWsCall(navigationMenuItemId, "delete", userName,
				password);
	}
	
	/**
	 * Execute the deregister web service call to deregister navigation menu item.
	 * 
	 * @param navigationMenuItemId
	 *            - the navigation menu item ID
	 * @param action
	 *            - the action being invoked
	 * @param userName
	 *            - the user name
	 * @param password
	 *            - the password
	 */
	private void executeDeregisterWsCall(String navigationMenuItemId,
			String action, String userName, String password)
			throws RegistryException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ACTION_PARAMETER, action);
		parameters.put("navigationMenuItemId", navigationMenuItemId);
		executeWsCall(parameters, userName, password);
	}
}
