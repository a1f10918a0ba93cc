package com.jaltatia.ems.mgmt.smgr.client.common.utils;

/**
 * Hands out the security client's services, as registered through {@link JmxUtils}.
 */
public final class ProviderFactory {

	private static final ProviderFactory THIS = new ProviderFactory();

	private ProviderFactory() {
	}

	public static ProviderFactory getInstance() {
		return THIS;
	}

	/**
	 * Gets the registered provider of the given service type.
	 *
	 * @param type the service type, such as SessionManager or AuthorizationManager
	 * @return the provider
	 * @throws IllegalStateException when no provider is registered
	 */
	public <T> T getProvider(final Class<T> type) {
		try {
			// Every failure becomes IllegalStateException. That includes a missing provider, an
			// attribute of another type (ClassCastException) and a null type.
			return type.cast(JmxUtils.getInstance().getBean(type));
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
