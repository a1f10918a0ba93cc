package com.jaltatia.ems.mgmt.smgr.client.common.utils;

/**
 * Argument checks. Each check that fails throws an {@link IllegalArgumentException} with the given
 * message.
 */
public final class Validate {

	private Validate() {
	}

	public static void notNull(final Object object) {
		notNull(object, "The validated object is null.");
	}

	public static void notNull(final Object object, final String message) {
		// A null argument is reported as IllegalArgumentException, the same type as every other
		// check here, so one catch covers them all.
		if (null == object) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * A string passes when it is not null and has at least one character.
	 */
	public static void notEmpty(final String string) {
		notEmpty(string, "The validated string is null or empty.");
	}

	public static void notEmpty(final String string, final String message) {
		if (!StringUtils.hasText(string)) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * There is no default message here, because none could describe an arbitrary condition.
	 */
	public static void isTrue(final boolean expression, final String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
