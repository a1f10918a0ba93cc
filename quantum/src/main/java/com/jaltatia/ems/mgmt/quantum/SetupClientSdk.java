/*
 * Builds and loads the client configuration for a remote security server, then keeps its naming
 * service URL list pointed at reachable servers. An initializeSsoClient overload saves the given
 * properties through ServerProperties and calls the no-argument version. That version either loads
 * an existing AMConfig.properties or fills in a bundled template and writes it, then loads the
 * result into SystemProperties. It next asks the primary (or backup) server over HTTPS for its
 * site names and rebuilds the naming URLs with the primary first. A background thread repeats that
 * discovery every minute until removeClientConfiguration or stopSecurityServerMonitor ends it.
 */
package com.jaltatia.ems.mgmt.quantum;

import com.jaltatia.ems.mgmt.quantum.logging.SmgrOpenAMClientDebugProvider;
import com.jaltatia.ems.mgmt.quantum.smgr.SmgrUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.http.HttpClient;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.FileUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.ServerProperties;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.services.naming.WebtopNaming;
import com.sun.identity.security.EncodeAction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * This is the client SDK class which will hold methods to setup the client.
 */
class SetupClientSdk {
	/**
	 * Keys read from the stored server properties; the backup FQDN key is also written and removed
	 * by site discovery.
	 */
	private static final String SECURITY_BACKUP_SERVER_FQDN = "security.backup.server.fqdn";
	private static final String SECURITY_SERVER_CONTEXT = "security.server.context";
	private static final String SECURITY_SERVER_PORT = "security.server.port";
	private static final String SECURITY_SERVER_FQDN = "security.server.fqdn";
	private static final String SECURITY_SERVER_PROTOCOL = "security.server.protocol";

	/**
	 * Top folder under the configuration directory; the file lives at
	 * <configDir>/OpenSSOClient/<instance>/AMConfig.properties.
	 */
	public static final String CLIENT_WAR_CONFIG_TOP_DIR = "OpenSSOClient";
	/**
	 * Template tag names are written without the surrounding '@' signs; createAMConfigProperties
	 * adds them when substituting.
	 */
	private static final String TAG_SERVER_PROTOCOL = "SERVER_PROTOCOL";
	/**
	 * System property naming the debug provider class; it is set only if no value exists yet.
	 */
	private static final String DEBUG_PROVIDER = "com.sun.identity.util.debug.provider";

	private static final Logger LOGGER = Logger.getLogger(SetupClientSdk.class);

	/**
	 * Stored server properties as last read from propertiesHandler; site discovery and the
	 * redirect-URL update change this object and save it back.
	 */
	private Properties serverProperties;
	/**
	 * Static, so the computed path is shared by every instance; it is cleared to force a recompute
	 * in initializeSsoClient() and removeClientConfiguration().
	 */
	static String configFileName = null;
	/**
	 * True only after initializeSsoClient() has completed in this instance; isSsoClientInitialized
	 * also requires the file to exist.
	 */
	private boolean isInitialized = false;
	private final ServerProperties propertiesHandler = new ServerProperties();

	/**
	 * At most one monitor thread per instance; null means none is running.
	 */
	private SecurityServerMonitor monitor = null;

	/** Creates a new instance of SetupClientSdk */
	public SetupClientSdk() {
		propertiesHandler.initialize();
	}

	/**
	 * Initialize the Security client by replacing the given variables in the stored server properties.
	 * @param properties
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SecurityClientException
	 */
	public void initializeSsoClient(final Map<String, String> properties) throws FileNotFoundException, IOException, SecurityClientException {
		if (null != properties && !properties.isEmpty()) {
			loadServerProperties();
			final Properties updatedProperties = new Properties();
			for (final Object name : serverProperties.keySet()) {
				updatedProperties.put(name, serverProperties.getProperty(name.toString()));
			}
			// Values are read back from updatedProperties, so later keys act on text already
			// rewritten by earlier keys; the outcome depends on the map's iteration order.
			for (final String variableName : properties.keySet()) {
				for (final Object serverProperty : serverProperties.keySet()) {
					final String serverPropertyName = serverProperty.toString();
					final String existingValue = updatedProperties.getProperty(serverProperty.toString());
					if (existingValue.contains(variableName)) {
						// Each key of the map is used as a regular expression over every stored
						// value; the replacement value is quoted, so a '$' or '\' in it is written
						// literally.
						String newValue = existingValue.replaceAll(variableName, Matcher.quoteReplacement(properties.get(variableName)));
						if (serverPropertyName.equals(SECURITY_SERVER_FQDN)
								|| serverPropertyName.equals("com.iplanet.am.cookie.name")) {
							newValue = newValue.toLowerCase();
						}
						updatedProperties.put(serverPropertyName, newValue);
					}
				}
			}
			// A non-null cookie name from SmgrUtils replaces whatever the substitution produced
			// for the cookie-name property, again in lower case.
			final String ssoCookieName = SmgrUtils.getSsoCookieName(updatedProperties);
			if (null != ssoCookieName) {
				LOGGER.info("Setting SSO Cookie name as: " + ssoCookieName);
				updatedProperties.put("com.iplanet.am.cookie.name", ssoCookieName.toLowerCase());
			}
			// The save must come first because the no-argument call reloads the properties from
			// the handler and would otherwise use the old values.
			propertiesHandler.save(updatedProperties);
			initializeSsoClient();
		} else {
			throw new SecurityClientException("Server properties is null or empty.");
		}
	}

	/**
	 * Initialize the Security client with the given properties. The property names are the default security property names.
	 * @param serverProperties
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SecurityClientException
	 */
	public void initializeSsoClient(final Properties serverProperties) throws FileNotFoundException, IOException, SecurityClientException {
		// Unlike the map overload, values are saved exactly as given, with no lowercasing; only
		// the three named keys are checked here.
		if (null != serverProperties && !serverProperties.isEmpty()) {
			if (null != serverProperties.get(SECURITY_SERVER_FQDN)
				&& null != serverProperties.get("com.iplanet.am.cookie.name")
				&& null != serverProperties.get("openssoclient.config.folder")) {
				propertiesHandler.save(serverProperties);
				initializeSsoClient();
			} else {
				throw new SecurityClientException("One or more mandatory properties [security.server.fqdn, com.iplanet.am.cookie.name, openssoclient.config.folder] are missing. Properties provided are: "
						+ serverProperties.toString());
			}
		} else {
			throw new SecurityClientException("Server properties is null or empty.");
		}
	}

	/**
	 * This method will be called to issue setup of the client SDK which will involve necessary setup of the client SDK.
	 * @throws SecurityClientException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void initializeSsoClient() throws FileNotFoundException, IOException, SecurityClientException {
		// Local variable that shadows the field; it holds the template tags, not the stored server
		// properties.
		final Properties serverProperties;
		final String configTemplate = "/sso_config/AMConfig.properties.template";

		loadServerProperties();

		// Clearing the static path makes getConfigFileName recompute it from the just-loaded
		// folder and instance name.
		SetupClientSdk.configFileName = null;
		getConfigFileName();

		// An existing file is reused only on the first initialization in this instance; a repeat
		// call on the same instance regenerates and overwrites the file from the template.
		if (isSsoClientConfigured() && !isInitialized) {
			LOGGER.info("OpenAM client is already configured. Reading configuration data from: " + SetupClientSdk.configFileName);
			final Properties props = new Properties();
			final InputStream inputStream = new FileInputStream(SetupClientSdk.configFileName);
			try {
				props.load(inputStream);
			} finally {
				inputStream.close();
			}
			SystemProperties.initializeProperties(props);
			LOGGER.info("OpenAM Client configuration initialized successfully.");
		} else {
			LOGGER.info("Configuring OpenAM Client ...");
			serverProperties = loadSecurityServerProperties(SetupClientSdk.configFileName);
			createAMConfigProperties(SetupClientSdk.configFileName, configTemplate, serverProperties);
			setAMConfigProperties(SetupClientSdk.configFileName);
			LOGGER.info("OpenAM Client successfully configured. Configuration file is: " + SetupClientSdk.configFileName);
		}
		// An unreachable server does not stop initialization: the error is logged, the flag is
		// still set and the monitor retries later.
		try {
			LOGGER.info("Platform Servers: " + WebtopNaming.getPlatformServerList(true));
			setupSiteNamesForNamingService();
		} catch (final Exception e) {
			handleSecurityServerUnavailableError(e);
		}
		startSecurityServerMonitor();
		isInitialized = true;
		System.setProperty("security.server.initialized", Boolean.TRUE.toString());
	}

	public boolean isSsoClientInitialized() {
		return isSsoClientConfigured() && isInitialized;
	}

	/**
	 * Calling getConfigFileName here can compute the path and delete the legacy file as a side
	 * effect.
	 */
	public boolean isSsoClientConfigured() {
		final File configFile = new File(getConfigFileName());
		return configFile.exists();
	}

	private void handleSecurityServerUnavailableError(final Exception e) {
		LOGGER.fatal("!!!!!! ATTENTION: SECURITY SERVER IS UNAVAILABLE AT THIS MOMENT. "
												+ "SERVICES LIKE AUTHENTICATION, SINGLE SIGN ON AND RBAC ARE UNAVAILABLE. "
												+ "APPLICATION WILL KEEP RETRYING TO CONNECT !!!!!!");
		LOGGER.error("Error Message: " + e.getLocalizedMessage(), e);
	}

	/**
	 * Chooses whether to rebuild the naming URLs. The condition reads as: current host not among
	 * the site names, OR (primary differs from the current host AND the primary's naming service
	 * answers AND the primary is a site name), because && binds tighter than ||. When the first
	 * listed URL does not answer, the list is rebuilt unconditionally.
	 */
	private void setupSiteNamesForNamingService() throws SecurityClientException {

		final List<String> siteNames = getSecurityServerSiteNamesFromOpenAmServer();

		// Getting naming service URL from OpenSSO properties file
		final String namingURL = SystemProperties.get("com.iplanet.am.naming.url");

		if (namingURL != null) {
			try {
				// Check whether naming service URL is available.
				if (isNamingServiceAvailable(namingURL.split(" ")[0])) {

					final String existingSiteName = new URL(namingURL).getHost();
					final String securityServerName = serverProperties.getProperty(SECURITY_SERVER_FQDN);

					// Update naming service with the existing primary security server or other site from server site names.
					// First check - Current naming service is pointing to a security server that is not existing anymore.
					if (!siteNames.contains(existingSiteName)
															// Second check - Use the new primary security server since original server is available.
															|| !securityServerName.equalsIgnoreCase(existingSiteName) &&
																								isNamingServiceAvailable(getNamingServiceUrlFromSiteName(securityServerName))
																								&& siteNames.contains(securityServerName)) {
						updateNamingServiceURLs(siteNames, namingURL);
					}
				} else {
					// Naming service is not available, rebuild the naming service URLs from the site names.
					updateNamingServiceURLs(siteNames, namingURL);
				}
			} catch (final IOException e) {
				// IOException here comes from building the URL from the stored naming value.
				throw new SecurityClientException(e.getLocalizedMessage(), e);
			}
		} else if ((null == namingURL || namingURL.isEmpty()) && !siteNames.isEmpty()) {
			updateNamingServiceURLs(siteNames, namingURL);
		}
	}

	/**
	 * A service counts as available only when its body equals "OpenSSO", ignoring case; any
	 * exception, including a null response, gives false.
	 */
	private boolean isNamingServiceAvailable(final String namingURL) {
		try {
			final String response = HttpClient.getInstance().get(namingURL, new HashMap<String, String>(), "", "", false);
			if (response.equalsIgnoreCase("OpenSSO")) {
				return true;
			} else {
				LOGGER.warn("Unknown response received from Naming Service: " + namingURL);
				LOGGER.debug("Unknown response received from Naming Service: " + response);
				return false;
			}
		} catch (final Exception e) {
			LOGGER.warn("Naming Service not available: " + namingURL + ", Error: " + e.getLocalizedMessage(), e);
			return false;
		}
	}

	/**
	 * Puts the configured primary first, then keeps every site whose naming service answers,
	 * joined by single spaces. For sites [b.x, a.x] with primary a.x, both answering, the result
	 * is "<url of a.x> <url of b.x>". If none answers, a SecurityClientException is thrown and
	 * nothing is changed.
	 */
	private void updateNamingServiceURLs(final List<String> siteNames, final String currentNamingURL) throws SecurityClientException {
		LOGGER.info("Updating Naming Service URLs: Site Names =" + siteNames + ", currentNamingURL=" + currentNamingURL);
		final String securityServerName = serverProperties.getProperty(SECURITY_SERVER_FQDN);
		final List<String> orderedSiteNames = new ArrayList<String>();
		orderedSiteNames.addAll(siteNames);
		// Removing before inserting at index 0 keeps the primary exactly once, even when discovery
		// did not return it.
		orderedSiteNames.remove(securityServerName);
		orderedSiteNames.add(0, securityServerName);

		// Build new naming URLs
		final StringBuilder newNamingURL = new StringBuilder();
		for (final String siteName : orderedSiteNames) {
			try {
				final String namingURL = getNamingServiceUrlFromSiteName(siteName);
				if (isNamingServiceAvailable(namingURL)) {
					newNamingURL.append(namingURL).append(" ");
				}
			} catch (final Exception e) {
				LOGGER.warn("Failed to set site " + siteName + " as naming service URL. " + e.getLocalizedMessage(), e);
			}
		}

		if (newNamingURL.length() > 0) {
			resetNamingServiceURL(newNamingURL.toString().trim());
			// Only reached with at least one reachable URL, so the redirect host always comes from
			// a server that just answered.
			updateSecurityServerRedirectionURL(newNamingURL);
		} else {
			throw new SecurityClientException("Failed to update naming service URL as security server is unavailable: " + siteNames);
		}
	}

	/**
	 * Uses the first naming URL whose host can be parsed; the loop breaks after it even when the
	 * redirect URL is not https and so is left unchanged. A missing redirect property throws
	 * inside the try and moves on to the next URL.
	 */
	private void updateSecurityServerRedirectionURL(final StringBuilder newNamingURL) {
		for (final String namingURL : newNamingURL.toString().split(" ")) {
			String redirectURL = "";
			try {
				final String securityServerFqdn = new URL(namingURL).getHost();
				redirectURL = serverProperties.get("security.server.invalid.session.url").toString();
				if (redirectURL.startsWith("https")) {
					final String redirectServer = new URL(redirectURL).getHost();
					redirectURL = redirectURL.replaceFirst(redirectServer, securityServerFqdn);
					serverProperties.put("security.server.invalid.session.url", redirectURL);
					propertiesHandler.save(serverProperties);
					LOGGER.info("Security server redirection URL modified to: " + redirectURL);
				}
				break;
			} catch (final Exception e) {
				LOGGER.warn("Failed to update redirection URL " + redirectURL + " with server: " + namingURL + ", Error: "
										+ e.getLocalizedMessage(), e);
			}
		}
	}

	private String getNamingServiceUrlFromSiteName(final String siteName) {
		return serverProperties.getProperty(SECURITY_SERVER_PROTOCOL) + "://" + siteName + ":"
															+ serverProperties.getProperty(SECURITY_SERVER_PORT)
															+ serverProperties.getProperty(SECURITY_SERVER_CONTEXT) + "/namingservice";
	}

	/**
	 * Sets the new list, then uses reflection to clear WebtopNaming's private static field
	 * namingServiceURL, so the following platform-server lookup is not tied to the previously
	 * stored value.
	 */
	private void resetNamingServiceURL(final String newNamingURLs) throws SecurityClientException {
		SystemProperties.initializeProperties("com.iplanet.am.naming.url", newNamingURLs);
		try {
			final Field f = WebtopNaming.class.getDeclaredField("namingServiceURL");
			f.setAccessible(true);
			f.set(null, null);
			LOGGER.info("Platform Servers list: " + WebtopNaming.getPlatformServerList(true));
		} catch (final Exception e) {
			throw new SecurityClientException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Asks the primary first and the backup only when the primary gave no names. The returned list
	 * is never empty: it falls back to the configured primary name alone.
	 */
	private List<String> getSecurityServerSiteNamesFromOpenAmServer() throws SecurityClientException {
		final List<String> siteNames = new ArrayList<String>();

		// Use site name from primary security server
		final String securityServerName = serverProperties.getProperty(SECURITY_SERVER_FQDN);

		final boolean isPrimarySecurityServerAlive = isServerAlive(securityServerName);

		if (isPrimarySecurityServerAlive) {
			siteNames.addAll(loadSiteNamesFromSecurityServer(securityServerName));
		}

		// If primary security server is not available, use backup security server to get the site names.
		if (siteNames.isEmpty() && serverProperties.containsKey(SECURITY_BACKUP_SERVER_FQDN)) {
			// Check if the backup security server is available.
			final String backupServerName = serverProperties.getProperty(SECURITY_BACKUP_SERVER_FQDN);
			final boolean isBackupServerAlive = isServerAlive(backupServerName);
			if (isBackupServerAlive) {
				// Get the site names from backup server
				siteNames.addAll(loadSiteNamesFromSecurityServer(backupServerName));
			}
		}

		if (siteNames.isEmpty()) {
			siteNames.add(securityServerName);
		}

		return siteNames;
	}

	/**
	 * The probe always uses https and the configured port, whatever protocol is configured, with a
	 * timeout argument of 10000; any exception counts as not alive.
	 */
	private boolean isServerAlive(final String securityServerName) {
		try {
			return HttpClient.getInstance().isAlive(new URL("https://" + securityServerName + ":" + serverProperties.getProperty(SECURITY_SERVER_PORT)), 10000);
		} catch (final Exception e) {
			LOGGER.error("Security server is offline: " + securityServerName + ", Error: " + e.getLocalizedMessage(), e);
			return false;
		}
	}

	/**
	 * A non-empty list must include the configured primary, else an exception is thrown. One site
	 * removes the stored backup; two sites make the other one the backup and save it.
	 * IOExceptions, which include malformed URLs, are logged, and whatever names were parsed so
	 * far, possibly none, are returned.
	 */
	private List<String> loadSiteNamesFromSecurityServer(final String serverName) throws SecurityClientException {
		final List<String> siteNames = new ArrayList<String>();
		try {
			final String serviceUrl = "https://" + serverName + ":" + serverProperties.getProperty(SECURITY_SERVER_PORT)
																+ serverProperties.getProperty(SECURITY_SERVER_CONTEXT) + "/serverinstancemanager/servers/";
			final String response = HttpClient.getInstance().get(serviceUrl, new HashMap<String, String>(), "", "", false);

			parseSiteNamesFromResponse(siteNames, response);

			final String securityServerName = serverProperties.getProperty(SECURITY_SERVER_FQDN);
			if (!siteNames.isEmpty() && !siteNames.contains(securityServerName)) {
				throw new SecurityClientException("!!! ERROR: The configured security server name " + securityServerName
																					+ " is different from site names " + siteNames +
																					" returned from server " + serverName + ". Reconfigure the application. !!!");
			}
			if (1 == siteNames.size()) {
				if (serverProperties.containsKey(SECURITY_BACKUP_SERVER_FQDN)) {
					serverProperties.remove(SECURITY_BACKUP_SERVER_FQDN);
					propertiesHandler.save(serverProperties);
				}
			} else if (2 == siteNames.size()) {
				// The site other than the security server becomes the backup server
				final List<String> otherSiteNames = new ArrayList<String>();
				otherSiteNames.addAll(siteNames);
				otherSiteNames.remove(securityServerName);
				// E.g. sites [a.x, b.x] with primary a.x stores b.x as the backup server FQDN.
				serverProperties.put(SECURITY_BACKUP_SERVER_FQDN, otherSiteNames.get(0));
				propertiesHandler.save(serverProperties);
			}
		} catch (final IOException e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}

		return siteNames;
	}

	private void parseSiteNamesFromResponse(final List<String> siteNames, final String response) throws MalformedURLException {
		if (response.contains("<serverUrl>")) {
			String siteUrl = response.substring(response.indexOf("<serverUrl>") + "<serverUrl>".length(), response.indexOf("</serverUrl>"));
			siteNames.add(new URL(siteUrl).getHost());
			final String remainingServerURLs = response.substring(response.indexOf("</serverId>") + "</serverId>".length());

			if (remainingServerURLs.contains("<serverUrl>")) {
				siteUrl = remainingServerURLs.substring(remainingServerURLs.indexOf("<serverUrl>") + "<serverUrl>".length(), remainingServerURLs.indexOf("</serverUrl>"));
				siteNames.add(new URL(siteUrl).getHost());
			}
		}
	}

	/**
	 * Re-reads the handler each time and replaces the field, so changes saved elsewhere become
	 * visible.
	 */
	private void loadServerProperties() {
		propertiesHandler.initialize();
		serverProperties = propertiesHandler.getServerProperties();
	}

	/**
	 * Returns the configuration file name. The file belongs to the client SDK used by the service.
	 * @return the OpenAM configuration file name
	 */
	private String getConfigFileName() {
		if (!StringUtils.hasText(configFileName)) {
			String configDir = getServerProperties().getProperty("openssoclient.config.folder");
			if (configDir == null || configDir.length() == 0) {
				configDir = System.getProperty("user.home");
			}
			final String clientInstanceName = getServerProperties().getProperty("security.client.instance.name", "default");
			final String oldOpenssoClientConfigFolder = configDir + File.separator + CLIENT_WAR_CONFIG_TOP_DIR + File.separator;

			// Remove old client configuration directly from top configuration folder.
			final File oldOpenssoClientConfigFile = new File(oldOpenssoClientConfigFolder + "AMConfig.properties");
			if (oldOpenssoClientConfigFile.exists()) {
				oldOpenssoClientConfigFile.delete();
			}

			SetupClientSdk.configFileName = oldOpenssoClientConfigFolder + clientInstanceName + File.separator + "AMConfig.properties";
		}
		return configFileName;
	}

	/**
	 * Loads the security server properties from the property stored previously. The returned properties will contains the configuration parameters which will be used later to create the OpenAM Client properties.
	 * @param configFileName
	 * @return the security server properties
	 */
	private Properties loadSecurityServerProperties(final String configFileName) {
		final Properties serverProperties = new Properties();
		final String protocol = this.serverProperties.getProperty(SECURITY_SERVER_PROTOCOL);
		final String hostname = this.serverProperties.getProperty(SECURITY_SERVER_FQDN);
		final String port = this.serverProperties.getProperty(SECURITY_SERVER_PORT);
		final String context = this.serverProperties.getProperty(SECURITY_SERVER_CONTEXT);
		final String debugDirectory = this.serverProperties.getProperty("security.server.debug.folder");
		final String adminUsername = this.serverProperties.getProperty("security.server.admin.user.name");
		final String adminUserPassword = this.serverProperties.getProperty("security.server.admin.user.password");
		if (protocol == null || protocol.equals("") ||
			hostname == null || hostname.equals("") ||
			port == null || port.equals("") ||
			context == null || context.equals("") ||
			debugDirectory == null || debugDirectory.equals("") ||
			adminUsername == null || adminUsername.equals("") ||
			adminUserPassword == null || adminUserPassword.equals("")) {
			throw new IllegalArgumentException("Server Properties are incomplete.");
		}
		serverProperties.setProperty(TAG_SERVER_PROTOCOL, protocol);
		serverProperties.setProperty("SERVER_HOST", hostname);
		serverProperties.setProperty("SERVER_PORT", port);
		serverProperties.setProperty("DEPLOY_URI", context);
		serverProperties.setProperty("DEBUG_DIR", debugDirectory);
		// Same shape as getNamingServiceUrlFromSiteName, built from the configured primary host.
		serverProperties.setProperty("NAMING_URL", protocol + "://" + hostname + ":" + port + context + "/namingservice");
		serverProperties.setProperty("DEBUG_LEVEL", "message");
		serverProperties.setProperty("APPLICATION_USER", adminUsername);
		// The SDK reads its debug provider once, when its Debug class loads, and the encoding below
		// loads it first; so the provider that the template names is set beforehand.
		if (null == System.getProperty(DEBUG_PROVIDER)) {
			System.setProperty(DEBUG_PROVIDER, SmgrOpenAMClientDebugProvider.class.getName());
		}
		// The admin password goes into the template only in encoded form; the plain password tag
		// is written as empty.
		serverProperties.setProperty("ENCODED_APPLICATION_PASSWORD", AccessController.doPrivileged(new EncodeAction(adminUserPassword)));
		serverProperties.setProperty("APPLICATION_PASSWD", "");
		serverProperties.setProperty("AM_COOKIE_NAME", "iPlanetDirectoryPro");
		serverProperties.setProperty("ENCRYPTION_KEY", "");
		serverProperties.setProperty("ENCRYPTION_KEY_LOCAL", "");
		serverProperties.setProperty("SESSION_PROVIDER_CLASS", "com.sun.identity.plugin.session.impl.FMSessionProvider");
		serverProperties.setProperty("CONFIGURATION_PROVIDER_CLASS", "com.sun.identity.plugin.configuration.impl.ConfigurationInstanceImpl");
		serverProperties.setProperty("DATASTORE_PROVIDER_CLASS", "com.sun.identity.plugin.datastore.impl.IdRepoDataStoreProvider");
		return serverProperties;
	}

	public void createAMConfigProperties(final String configFileName, final String templateFile, final Properties properties)
							throws IOException {
		String content = getFileContent(templateFile);
		String uriWithSlash = (String) properties.get("DEPLOY_URI");
		if ((uriWithSlash != null) && (uriWithSlash.length() > 0)) {
			if (uriWithSlash.charAt(0) != '/') {
				uriWithSlash = "/" + uriWithSlash;
				properties.put("DEPLOY_URI", uriWithSlash);
			}
			content = content.replaceAll("/@DEPLOY_URI@", uriWithSlash);
		}

		for (final Iterator i = properties.keySet().iterator(); i.hasNext();) {
			final String tag = (String) i.next();
			content = content.replaceAll("@" + tag + "@", Matcher.quoteReplacement((String) properties.get(tag)));
		}

		// CONFIG_DIR and CONSOLE_REMOTE are optional: loadSecurityServerProperties sets neither,
		// so they apply only when a caller adds them.
		final String configDir = (String) properties.get("CONFIG_DIR");
		if ((configDir != null) && (configDir.trim().length() > 0)) {
			content += ("\ncom.iplanet.services.configpath=" + configDir + "\n");
		}

		final String consoleRemote = (String) properties.get("CONSOLE_REMOTE");
		if ((consoleRemote != null) && consoleRemote.equals("true")) {
			content = content.replaceAll("com.iplanet.am.sdk.remote", "com.iplanet.am.sdk.ldap");
		}

		// The parent folder is created if needed, and @BASE_DIR@ becomes its absolute path.
		final File configFile = new File(configFileName);
		final String configFolderName = configFile.getParent();
		if (configFolderName != null) {
			final File configFolder = new File(configFolderName);

			if (!configFolder.exists()) {
				configFolder.mkdirs();
			}
			content = content.replaceAll("@BASE_DIR@", Matcher.quoteReplacement(configFolder.getAbsolutePath()));
		}

		// FileWriter truncates any existing file and uses the platform default encoding.
		final BufferedWriter out = new BufferedWriter(new FileWriter(configFileName));
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the template through FileUtils relative to this class; content that
	 * StringUtils.hasText rejects becomes an IOException.
	 */
	private String getFileContent(final String fileName) throws IOException {
		final String fileContent = FileUtils.getFileContentAsString(SetupClientSdk.class, fileName);
		if (!StringUtils.hasText(fileContent)) {
			throw new IOException("Unable to open " + fileName);
		}
		return fileContent;
	}

	/**
	 * Sets the AMConfiguration properties retrieved from the configuration file.
	 * @param configFile to read the properties from.
	 * @throws SecurityClientException
	 */
	public void setAMConfigProperties(final String configFile) throws SecurityClientException {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(configFile);
			if (inputStream != null) {
				final Properties props = new Properties();
				props.load(inputStream);
				SystemProperties.initializeProperties(props);
			}
		} catch (final IOException e) {
			throw new SecurityClientException(e);
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (final IOException ignore) {
				}
			}
		}
	}

	/**
	 * Loads lazily, for callers such as getConfigFileName that may run before any initialize call.
	 */
	private Properties getServerProperties() {
		if (null == serverProperties) {
			loadServerProperties();
		}
		return serverProperties;
	}

	/**
	 * Stops the monitor first so it cannot rebuild naming URLs while files are being deleted.
	 * Deletes everything inside the instance folder but keeps the folder itself, then clears the
	 * static path and the initialized flag.
	 */
	public void removeClientConfiguration() {
		stopSecurityServerMonitor();
		getConfigFileName();
		if (null != SetupClientSdk.configFileName && !SetupClientSdk.configFileName.isEmpty()) {
			// Delete all the configuration files.
			final File configFile = new File(SetupClientSdk.configFileName);
			if (configFile.exists()) {
				final File configDirectory = configFile.getParentFile();
				LOGGER.info("Deleting all files and folders under configuration directory: " + configDirectory.getAbsolutePath());
				final File[] listOfFiles = configDirectory.listFiles();
				deleteFilesAndFolders(listOfFiles);
				LOGGER.info("Configuration directory cleaned up.");
			} else {
				LOGGER.info("Nothing to remove. Configuration not found under: " + configFile.getAbsolutePath());
			}
			SetupClientSdk.configFileName = null;
			isInitialized = false;
		} else {
			LOGGER.info("Nothing to remove. Configuration file name not found.");
		}
	}

	/**
	 * Depth-first: a directory's contents are deleted before the directory, since a non-empty
	 * directory cannot be deleted.
	 */
	private void deleteFilesAndFolders(final File[] listOfFiles) {
		for (final File f : listOfFiles) {
			if (f.isDirectory()) {
				deleteFilesAndFolders(f.listFiles());
			}
			f.delete();
		}
	}

	private void startSecurityServerMonitor() {
		if (null == monitor) {
			monitor = new SecurityServerMonitor("SECURITY-SERVER-MONITOR");
			monitor.start();
			LOGGER.info("Security server monitor started.");
		}
	}

	/**
	 * Clearing the reference lets a later initializeSsoClient() start a fresh thread.
	 */
	void stopSecurityServerMonitor() {
		if (null != monitor) {
			monitor.stopMonitor();
			monitor = null;
			LOGGER.info("Security server monitor stopped.");
		}
	}

	/**
	 * Inner, non-static thread that calls the outer instance's discovery, so it reads and saves
	 * that instance's serverProperties.
	 */
	private class SecurityServerMonitor extends Thread {
		/**
		 * 1 * 60 * 1000 = 60,000 ms, one minute between discovery runs.
		 */
		private static final long POLLING_TIME_IN_MILLI = 1 * 60 * 1000;
		/**
		 * Volatile so a stop requested from another thread is seen by the loop.
		 */
		private volatile boolean running = true;

		SecurityServerMonitor(final String threadName) {
			super(threadName);
		}

		/**
		 * Interrupting wakes the sleeping thread so it exits without waiting out the minute.
		 */
		public void stopMonitor() {
			try {
				running = false;
				interrupt();
			} catch (final Exception e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}

		/**
		 * Sleeps before each run, so the first rediscovery comes one minute after initialization.
		 * An interrupt while still running falls through to discovery, and errors are logged so
		 * the loop continues.
		 */
		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(POLLING_TIME_IN_MILLI);
				} catch (final Exception e) {
					if (!running) {
						return;
					}
				}
				try {
					setupSiteNamesForNamingService();
				} catch (final Exception e) {
					handleSecurityServerUnavailableError(e);
				}
			}
		}
	}
}
