/*
 * Sends one registry request over HttpClient and turns I/O errors and failure replies into
 * RegistryException. execute completes the URL, calls post or get, then runs validateResponse,
 * which checks the body text in a fixed order and uses extractFailureMessage to pull out the text
 * of a failure tag. There is no instance state, so a new instance for each call behaves the same.
 */
package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.smgr.client.common.http.HttpClient;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.WebUtils;

import java.io.IOException;
import java.util.Map;

/**
 * This class is used to execute Manager Registry WebService calls.
 */
final class RestWsCallExecutor {

	private static final String OPERATION_FAILURE_TAG = "<operationFailure>";
	
	private static final String OPERATION_FAILURE_MIS_SPELT_TAG = "<operationFailture>";
	
	private static final String SYSTEM_ACCOUNT_USERNAME = "amldapuser";
	
	String execute(String serviceUrl, RestWsMethod method, Map<String, String> parameters, String userName, String password) throws RegistryException {
		Validate.notEmpty(serviceUrl);
		Validate.notNull(method);
		Validate.notNull(parameters);
		Validate.notNull(userName);
		Validate.notNull(password);

		String result = "";

		// Prefix the security server unless the URL already contains https://
		String completeServiceUrl = serviceUrl;
		if (!serviceUrl.contains("https://")) {
			completeServiceUrl = WebUtils.getSecurityServer() + serviceUrl;
		}

		try {
			if (method.equals(RestWsMethod.POST)) {
				// The last argument is true when userName contains SYSTEM_ACCOUNT_USERNAME as a
				// substring; every method other than POST takes the get branch.
				result = HttpClient.getInstance().post(completeServiceUrl, parameters, userName, password, userName.contains(SYSTEM_ACCOUNT_USERNAME));
			} else {
				result = HttpClient.getInstance().get(completeServiceUrl, parameters, userName, password, userName.contains(SYSTEM_ACCOUNT_USERNAME));
			}

			validateResponse(result);

			return result;
		} catch (IOException e) {
			throw new RegistryException(e);
		}
	}

	/**
	 * Validate the response from Manager Registry (MAS).
	 * 
	 * @param result
	 *            The response from Manager Registry.
	 * @throws RegistryException
	 */
	private void validateResponse(String result) throws RegistryException {
		StringBuilder errorMessage = new StringBuilder("Service execution failed. ");

		// The checks run in order, and the first match wins: a body holding both "Error:" and a
		// failure tag reports the whole body.
		if (!StringUtils.hasText(result)) {
			errorMessage.append("No response received.");
			throw new RegistryException(errorMessage.toString());
		}

		if (result.contains("Error:")) {
			errorMessage.append(result);
			throw new RegistryException(errorMessage.toString());
		}

		if (result.contains(OPERATION_FAILURE_TAG)) {
			errorMessage.append(extractFailureMessage(result, OPERATION_FAILURE_TAG));
			throw new RegistryException(errorMessage.toString());
		}
		
		if (result.contains(OPERATION_FAILURE_MIS_SPELT_TAG)) {
			errorMessage.append(extractFailureMessage(result, OPERATION_FAILURE_MIS_SPELT_TAG));
			throw new RegistryException(errorMessage.toString());
		}
	}

	/**
	 * Returns the text between the given failure tag and the next closing tag.
	 */
	private String extractFailureMessage(String result, String tag) {
		// For "<operationFailure>Bad id</operationFailure>", the message is "Bad id"; with no
		// closing "</", it runs to the end of the body.
		int start = result.indexOf(tag) + tag.length();
		int end = result.indexOf("</", start);
		if (end < 0) {
			end = result.length();
		}
		return result.substring(start, end);
	}
}
