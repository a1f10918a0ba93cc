package com.jaltatia.ems.mgmt.quantum;

/**
 * SsoSessionStatus specifies the session status.
 * <li>{@link #unknown} status is unknown.</li>
 * <li>{@link #active} status means that the session is active, i.e. not timed out.</li>
 * <li>{@link #timeout} status means that the session is timed out.</li>
 * <li>{@link #terminated} status means that the session has been terminated.</li>
 * <li>{@link #expired} status means that the authentication token has expired.</li>
 */
public enum SsoSessionStatus {
	/**
	 * Constant names are lowercase, so valueOf and name() use these exact spellings; reordering
	 * changes ordinal values.
	 */
	unknown, active, timeout, terminated, expired
}
