/*
 * Sets up the SSO client once per process through a single shared instance. Any of the three
 * configureSsoClient overloads initializes the client, registers the session manager MBean with
 * JMX and then marks the instance initialized. Later calls return at once until a reset clears the
 * flag. The map and Properties overloads put the service name and version into thread-local
 * storage only for the duration of the client calls, and clear them in a finally block. All public
 * methods are synchronized on this instance.
 */
package com.jaltatia.ems.mgmt.quantum;

import com.jaltatia.ems.mgmt.quantum.jmx.SsoClientService;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.ThreadLocalDataStorage;

import java.util.Map;
import java.util.Properties;

public class Configurator {

	private static final Configurator THIS = new Configurator();
	
	/**
	 * Set only after both client initialization and MBean registration succeed, so a failed
	 * attempt leaves it false and can be retried.
	 */
	private boolean	isInitialized 	= false;
	private SetupClientSdk client = null;

	private Configurator() {}

	public static Configurator getInstance() {
		return THIS;
	}

	public synchronized void configureSsoClient(final Map<String,String> properties) {

		if (this.isInitialized) {
			return;
		}

		try {
			// The thread-local values must be in place before initializeSsoClient runs, which
			// suggests the client reads them from there rather than from the map argument.
			setThreadLocalProperties(convertMapToProperties(properties));
			getClient().initializeSsoClient(properties);
			registerSessionManagerIntoMbeanServer();
			this.isInitialized = true;
		} catch (final Exception ex) {
			// Every failure, including one from MBean registration, reaches the caller as an
			// unchecked IllegalStateException.
			throw new IllegalStateException(ex.getLocalizedMessage(), ex);
		} finally {
			clearThreadLocalProperties();
		}
	}

	private Properties convertMapToProperties(final Map<String, String> properties) {
		final Properties p = new Properties();
		// A null map gives empty Properties, so the later lookups in setThreadLocalProperties
		// return null instead of throwing.
		if (null != properties) {
			p.putAll(properties);
		}
		return p;
	}

	/**
	 * Unlike the other overloads, this one sets no thread-local service name or version before
	 * initializing the client.
	 */
	public synchronized void configureSsoClient() {
		if (this.isInitialized) {
			return;
		}

		try {
			getClient().initializeSsoClient();
			registerSessionManagerIntoMbeanServer();
			this.isInitialized = true;
		} catch (final Exception ex) {
			throw new IllegalStateException(ex.getLocalizedMessage(), ex);
		}
	}

	public synchronized void configureSsoClient(final Properties properties) {
		if (this.isInitialized) {
			return;
		}

		try {
			setThreadLocalProperties(properties);
			getClient().initializeSsoClient(properties);
			registerSessionManagerIntoMbeanServer();
			this.isInitialized = true;
		} catch (final Exception ex) {
			throw new IllegalStateException(ex.getLocalizedMessage(), ex);
		} finally {
			clearThreadLocalProperties();
		}
	}

	private void clearThreadLocalProperties() {
		ThreadLocalDataStorage.clear("<ServiceName>");
		ThreadLocalDataStorage.clear("<ServiceVersion>");
	}

	private void setThreadLocalProperties(final Properties properties) {
		final String applicationName									= "<ServiceName>";
		final String applicationVersion									= "<ServiceVersion>";
		// Properties.get returns null for an absent key, so a missing name or version is stored as
		// null.
		ThreadLocalDataStorage.set(applicationName, properties.get(applicationName));
		ThreadLocalDataStorage.set(applicationVersion, properties.get(applicationVersion));
	}

	public synchronized void resetSsoClientConfiguration(final Map<String, String> properties) {
		try {
			setThreadLocalProperties(convertMapToProperties(properties));
			getClient().removeClientConfiguration();
			// Clearing the flag lets the next configureSsoClient call initialize again.
			this.isInitialized = false;
		} finally {
			clearThreadLocalProperties();
		}
	}

	public synchronized void resetSsoClientConfiguration() {
		getClient().removeClientConfiguration();
		this.isInitialized = false;
	}

	public synchronized boolean isSsoClientConfigured() {
		return getClient().isSsoClientConfigured();
	}

	public synchronized boolean isSsoClientInitialized() {
		return getClient().isSsoClientInitialized();
	}

	public synchronized void stopSecurityServerMonitor() {
		getClient().stopSecurityServerMonitor();
	}

	private void registerSessionManagerIntoMbeanServer() {
		try {
			final SsoClientService service = new SsoClientService();
			JmxUtils.getInstance().registerSingletonMBean(service);
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The client is created lazily on first use. Every public caller already holds the instance
	 * lock, so only one client is ever built.
	 */
	private synchronized SetupClientSdk getClient() {
		if (null == this.client) {
			this.client = new SetupClientSdk();
		}

		return this.client;
	}

}
