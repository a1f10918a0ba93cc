package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.FileUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** 
 * Url provider holds URLs required for invoking
 * web service operations required by RegistryManager.
 */

public final class RestWebServiceUrlProvider {

	private static final Properties urls = new Properties(); 
	
	private static final String DEFAULT_WS_URL_FILE_NAME = "smgrWebServiceUrl.properties";
	
	static {
		// The system property can override the default file. An empty path skips loading, which
		// leaves every lookup returning null.
		String wsUrlFilePath = System.getProperty("security.server.ws.url.file", DEFAULT_WS_URL_FILE_NAME);
		if(StringUtils.hasText(wsUrlFilePath)) {
			loadUrlsAsProperty(wsUrlFilePath);	
		}
	}

	private static void loadUrlsAsProperty(String wsUrlFilePath) {
		 InputStream inputStream = null;
		 try {
			inputStream = FileUtils.getResourceAsStream(RestWebServiceUrlProvider.class, wsUrlFilePath);
			// A file that cannot be found is not an error; urls simply stays empty.
			if(null != inputStream) {
				try {
					urls.load(inputStream);
				} finally {
					inputStream.close();
				}
			}
		} catch (IOException e) {
			// This runs inside the static initializer, so a read failure makes the class fail to
			// initialize.
			throw new IllegalStateException("Failed to initialize REST web service URLs for registry manager.", e);
		}
		 
	}

	/** Gets the URL for given URL key.
	 * 
	 * @param urlKey Key to the url.
	 * @return URL for given key, or null if no such key is configured.
	 */
	public static String getUrl(String urlKey) {
		Validate.notEmpty(urlKey, "WS URL key is null or empty.");
		return urls.getProperty(urlKey);
	}
}
