package com.jaltatia.ems.mgmt.smgr.client.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The stored security server properties (security.server.fqdn, security.server.protocol, .port,
 * .context, openssoclient.config.folder, com.iplanet.am.cookie.name, ...). They are kept in one
 * properties file, named by the system property {@value #FILE_PROPERTY_NAME}, or
 * {@value #DEFAULT_FILE_NAME} in the working directory when that property is not set.
 */
public class ServerProperties {

	public static final String FILE_PROPERTY_NAME = "security.server.properties.file";

	public static final String DEFAULT_FILE_NAME = "server.properties";

	private static final Logger LOGGER = Logger.getLogger(ServerProperties.class);

	private Properties serverProperties;

	/**
	 * Loads the stored properties and sets each of them as a JVM system property, where the
	 * proxies, WebUtils, SsoUtils and the OpenAM SDK read them.
	 */
	public void initialize() {
		// This always rereads the file, replacing anything loaded or saved earlier on this
		// instance.
		serverProperties = load();
		for (final String name : serverProperties.stringPropertyNames()) {
			// Existing system properties with the same names are overwritten. Names removed from
			// the file stay set in the JVM.
			System.setProperty(name, serverProperties.getProperty(name));
		}
	}

	/**
	 * Returns the stored properties, loading them first if this instance has not done so yet.
	 *
	 * @return the server properties
	 */
	public Properties getServerProperties() {
		if (null == serverProperties) {
			serverProperties = load();
		}
		return serverProperties;
	}

	/**
	 * Writes the given properties to the file and keeps them as this instance's properties.
	 *
	 * @param properties the properties to store
	 * @throws IOException when the file cannot be written
	 */
	public void save(final Properties properties) throws IOException {
		Validate.notNull(properties);
		// The absolute form makes getParentFile non-null for a bare name such as
		// server.properties.
		final File file = getFile().getAbsoluteFile();
		// The result of mkdirs is ignored. If the directory cannot be made, the failure shows up
		// as the FileNotFoundException below.
		file.getParentFile().mkdirs();
		final OutputStream outputStream = new FileOutputStream(file);
		try {
			properties.store(outputStream, "Security server properties");
		} finally {
			outputStream.close();
		}
		// The caller's object is kept as is, so later changes to it show up in
		// getServerProperties. It is not copied to system properties; only initialize does that.
		serverProperties = properties;
	}

	private Properties load() {
		final Properties properties = new Properties();
		final File file = getFile();
		// A missing file gives empty properties, not an error.
		if (!file.isFile()) {
			LOGGER.warn("Security server properties file not found: " + file.getAbsolutePath());
			return properties;
		}
		try {
			final InputStream inputStream = new FileInputStream(file);
			try {
				properties.load(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (final IOException e) {
			// Whatever Properties.load read before the failure is still returned.
			LOGGER.error("Failed to read security server properties from: " + file.getAbsolutePath(), e);
		}
		return properties;
	}

	private File getFile() {
		// The system property is read on every call, so changing it redirects later loads and
		// saves.
		return new File(System.getProperty(FILE_PROPERTY_NAME, DEFAULT_FILE_NAME));
	}
}
