/*
 * Holds the keys that RestWebServiceUrlProvider resolves to service URLs; each constant name
 * stands for an operation, and its value is the lookup key.
 */
package com.jaltatia.ems.mgmt.smgr.client.registry;

final class WebServiceUrlNames {

	/**
	 * Seven constants share the value MANAGED_RESOURCE_SERVICE_URL, so the by-ID, by-type,
	 * by-service-type, by-property, all-resources, single-add and batch-add requests go to one URL
	 * and differ only in their parameters.
	 */
	public static final String GET_MANAGED_RESOURCE_BY_ID = "MANAGED_RESOURCE_SERVICE_URL";
	public static final String GET_MANAGED_RESOURCE_BY_TYPE = "MANAGED_RESOURCE_SERVICE_URL";
	public static final String GET_MANAGED_RESOURCE_BY_SERVICE_TYPE = "MANAGED_RESOURCE_SERVICE_URL";
	public static final String GET_MANAGED_RESOURCE_BY_PROPERTY = "MANAGED_RESOURCE_SERVICE_URL";
	public static final String GET_ALL_MANAGED_RESOURCES = "MANAGED_RESOURCE_SERVICE_URL";
	public static final String GET_MANAGED_RESOURCE_TYPE = "GET_MANAGED_RESOURCE_TYPE";
	public static final String ADD_MANAGED_RESOURCES = "MANAGED_RESOURCE_SERVICE_URL";
	public static final String MANAGED_RESOURCE_SERVICE_URL = "MANAGED_RESOURCE_SERVICE_URL";
	public static final String ADD_RESOURCE_TYPE_MESSAGES = "ADD_RESOURCE_TYPE_MESSAGES";
	public static final String ADD_RESOURCE_TYPE = "ADD_RESOURCE_TYPE";
	public static final String ADD_SERVICE_TYPE = "ADD_SERVICE_TYPE";
	public static final String NAVIGATION_MENU_ITEM_WS_URL = "NAVIGATION_MENU_ITEM_WS_URL";
	public static final String GET_RESOURCE_TYPE_SCHEMA_UPDATE_STATUS = "GET_RESOURCE_TYPE_SCHEMA_UPDATE_STATUS";
}
