package com.jaltatia.ems.mgmt.smgr.client.common.http;

/**
 * Base64 encoding for the HTTP basic authentication header.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the given bytes as plain Base64 text.
	 *
	 * @param bytes the bytes to encode
	 * @return the Base64 text
	 */
	public static String encode(final byte[] bytes) {
		// Standard alphabet with "=" padding and no line breaks; "u:p" gives "dTpw".
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
