package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.quantum.SecurityClientException;

/**
 * Checked exception for failures of the managed resource registry, thrown by the
 * <code>RegistryManager</code>.
 */
public class RegistryException extends SecurityClientException {

	private static final long serialVersionUID = -1742381503226519644L;

	public RegistryException(String message) {
		super(message);
	}

	/**
	 * RegistryUtils uses this to wrap DocumentException, MalformedURLException and IOException
	 * while keeping the cause.
	 */
	public RegistryException(Throwable cause) {
		super(cause);
	}
}
