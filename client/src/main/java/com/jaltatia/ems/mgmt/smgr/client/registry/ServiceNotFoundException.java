package com.jaltatia.ems.mgmt.smgr.client.registry;

/**
 * This exception will be thrown when a method is called when the associated service is not available or not defined.
 */
public class ServiceNotFoundException extends RegistryException {

	private static final long serialVersionUID = 2951351434285559357L;

	/**
	 * Thrown by getServiceUrl when a key resolves to no URL or a blank one, before any request is
	 * sent.
	 */
	public ServiceNotFoundException(String message) {
		super(message);
	}
}
