package com.jaltatia.ems.mgmt.quantum;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.protocol.AMURLStreamHandlerFactory;
import com.sun.identity.security.AdminTokenAction;

import java.security.AccessController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Custom session manager to register certificate authentication sessions and
 * end session in web container.
 * 
 */
class OpenAMSessionManager extends AbstractSsoSessionManager {

	private static final Logger LOGGER = Logger.getLogger(OpenAMSessionManager.class);
	private SsoToken systemSsoToken;

	/**
	 * The URL handler factory must be set up before any token manager call in this class.
	 */
	OpenAMSessionManager() {
		initializeAmUrlStreamHandlerFactory();
	}

	@Override
	public void registerHttpSession(final String ssoId, final HttpSession session) {
		try {
			final SSOTokenManager ssoManager = SSOTokenManager.getInstance();
			final SSOToken ssoToken = ssoManager.createSSOToken(ssoId);
			// An invalid token is skipped silently, so only live SSO sessions get HTTP sessions
			// recorded.
			if (ssoManager.isValidToken(ssoToken)) {
				super.registerHttpSession(ssoId, session);
			} // else, do nothing, invalid sso token provided
		} catch (final Exception ssoException) {
			LOGGER.error(ssoException);
		} catch (final NoClassDefFoundError ssoException) {
			LOGGER.debug("Security service off line.");
		}
	}

	public SsoSessionStatus getStatus(final String ssoId) {
		SsoSessionStatus status = SsoSessionStatus.unknown;
		try {
			final SSOTokenManager ssoManager = SSOTokenManager.getInstance();
			final SSOToken ssoToken = ssoManager.createSSOToken(ssoId);
			// Checks run in order: valid means active, otherwise no time left means expired, idle
			// seconds past the maximum idle time (in minutes) means timeout, and anything else
			// counts as terminated.
			if (ssoManager.isValidToken(ssoToken))
				status = SsoSessionStatus.active;
			else if (0 >= ssoToken.getTimeLeft())
				status = SsoSessionStatus.expired;
			else if (ssoToken.getIdleTime() >= ssoToken.getMaxIdleTime() * 60)
				status = SsoSessionStatus.timeout;
			else
				status = SsoSessionStatus.terminated;

		} catch (final Exception ssoException) {
			// A lookup failure is reported as terminated; a missing class leaves the status
			// unknown.
			status = SsoSessionStatus.terminated;
			LOGGER.error(ssoException);
		} catch (final NoClassDefFoundError ssoException) {
			LOGGER.debug("Security service off line.");
		}

		return status;
	}

	protected void terminateSsoSession(final String ssoId) {
		try {
			if (StringUtils.hasText(ssoId)) {
				final SSOTokenManager ssoManager = SSOTokenManager.getInstance();
				final SSOToken ssoToken = ssoManager.createSSOToken(ssoId);
				if (ssoManager.isValidToken(ssoToken)) {
					// The principal is read before the token is destroyed so the log line can
					// still name the user.
					final String user = ssoToken.getPrincipal().getName();
					ssoManager.destroyToken(ssoToken);
					LOGGER.info("SSO session terminated for user: " + user + " with token ID: "
							+ ssoToken.getTokenID().toString());
				}
			}
		} catch (final Exception ssoException) {
			LOGGER.error(ssoException);
		} catch (final NoClassDefFoundError ssoException) {
			LOGGER.debug("Security service off line.");
		}
	}

	/**
	 * Refresh the SSO session
	 * 
	 * @param ssoId
	 *            Single sign-on ID
	 * @throws SecurityClientSsoException
	 */
	public void refreshSession(String ssoId) throws SecurityClientSsoException {
		try {
			SSOTokenManager ssoManager = SSOTokenManager.getInstance();
			SSOToken ssoToken = ssoManager.createSSOToken(ssoId);
			if (ssoManager.isValidToken(ssoToken)) {
				ssoManager.refreshSession(ssoToken);
				LOGGER.debug("Session refreshed for user: " + ssoToken.getPrincipal().getName());
			} else {
				throw new SSOException("Invalid SSO token, the session cannot be refreshed.");
			}
		} catch (final Exception ssoException) {
			LOGGER.error(ssoException);
			// Unlike the getters, a refresh failure, an invalid token included, is rethrown so
			// callers such as getSystemAccountContext can replace the token.
			throw new SecurityClientSsoException(ssoException);
		} catch (final NoClassDefFoundError ssoException) {
			LOGGER.debug("Security service off line.");
		}

	}

	/**
	 * Get the time (in second) since the SSO session last was accessed
	 * 
	 * @param ssoId
	 *            Single sign-on ID
	 * @return The idle time in second
	 */
	public long getIdleTimeInSecond(String ssoId) {
		Validate.notNull(ssoId);

		// Each getter returns 0 for an invalid token or a failed lookup, so 0 does not show that
		// the session is active.
		long idleTime = 0;
		try {
			SSOTokenManager ssoManager = SSOTokenManager.getInstance();
			SSOToken ssoToken = ssoManager.createSSOToken(ssoId);
			if (ssoManager.isValidToken(ssoToken)) {
				idleTime = ssoToken.getIdleTime();
			}
		} catch (Exception ssoException) {
			LOGGER.error("this should only happen when the connection to the opensso server is down"
					+ ssoException);
		} catch (NoClassDefFoundError ssoException) {
			LOGGER.error("Security service off line.");
		}

		return idleTime;
	}

	/**
	 * Get the maximum time (in second) allowed between accesses on the SSO
	 * session
	 * 
	 * @param ssoId
	 *            Single sign-on ID
	 * @return The max idle time in second
	 */
	public long getMaxIdleTimeInSecond(String ssoId) {
		Validate.notNull(ssoId);
		long maxIdleTime = 0;
		final int secondPerMinute = 60; // the token reports the max idle time in minutes
		try {
			final SSOTokenManager ssoManager = SSOTokenManager.getInstance();
			final SSOToken ssoToken = ssoManager.createSSOToken(ssoId);
			if (ssoManager.isValidToken(ssoToken)) {
				// Example: a max idle time of 30 minutes is returned as 1800 seconds.
				maxIdleTime = ssoToken.getMaxIdleTime() * secondPerMinute;
			}
		} catch (final Exception ssoException) {
			LOGGER.error("this should only happen when the connection to the opensso server is down" + ssoException);
		} catch (final NoClassDefFoundError ssoException) {
			LOGGER.error("Security service off line.");
		}

		return maxIdleTime;
	}

	/**
	 * Get the time left on the SSO session in second
	 * 
	 * @param ssoId
	 *            Single sign-on ID
	 * @return The allowed remaining time on the SSO token in second
	 */
	public long getTimeLeftInSecond(String ssoId) {
		Validate.notNull(ssoId);
		long timeLeft = 0;
		try {
			SSOTokenManager ssoManager = SSOTokenManager.getInstance();
			SSOToken ssoToken = ssoManager.createSSOToken(ssoId);
			if (ssoManager.isValidToken(ssoToken)) {
				timeLeft = ssoToken.getTimeLeft();
			}
		} catch (final Exception ssoException) {
			LOGGER.error("this should only happen when the connection to the opensso server is down" + ssoException);
		} catch (final NoClassDefFoundError ssoException) {
			LOGGER.error("Security service off line.");
		}

		return timeLeft;
	}

	/**
	 * Get OpenAM sso token using username and password in the default realm
	 * 
	 * @param userName
	 *            Username of user to validate
	 * @param password
	 *            Password to validate
	 * @return Instance of ssoToken
	 * @throws SecurityClientSsoException
	 */
	public SsoToken getAccountContext(final String userName, final String password) throws SecurityClientSsoException {
		Validate.notEmpty(userName);
		Validate.notEmpty(password);

		try {
			final OpenAMUsernamePasswordAuthenticator auth = new OpenAMUsernamePasswordAuthenticator();
			return auth.validateUsernameAndPassword(userName, password);
		} catch (final AuthenticationException e) {
			throw new SecurityClientSsoException(e);
		}
	}

	/**
	 * Get the SSO token from the sso id
	 * 
	 * @param ssoId
	 *            String representation of existing sso id
	 * @return SSO token
	 * @throws SecurityClientSsoException
	 */
	public SsoToken getAccountContextFromId(final String ssoId) throws SecurityClientSsoException {
		Validate.notEmpty(ssoId);

		SSOToken result = null;
		try {
			final SSOTokenManager ssoManager = SSOTokenManager.getInstance();
			final SSOToken ssoToken = ssoManager.createSSOToken(ssoId);
			if (ssoManager.isValidToken(ssoToken)) {
				result = ssoToken;
			}
		} catch (final com.iplanet.sso.SSOException e) {
			throw new SecurityClientSsoException(e);
		}

		return createNewSsoToken(result);
	}

	/**
	 * Get the SSO token from the request
	 * 
	 * @param request
	 *            the HttpServletRequest with OpenAM sso cookie
	 * @return SSO token
	 * @throws SecurityClientSsoException
	 */
	public SsoToken getAccountContextFromRequest(final HttpServletRequest request) throws SecurityClientSsoException {
		Validate.notNull(request);

		SSOToken result = null;
		try {
			final SSOTokenManager ssoManager = SSOTokenManager.getInstance();
			final SSOToken ssoToken = ssoManager.createSSOToken(request);
			if (ssoManager.isValidToken(ssoToken)) {
				result = ssoToken;
			}
		} catch (final com.iplanet.sso.SSOException e) {
			throw new SecurityClientSsoException(e);
		}

		return createNewSsoToken(result);
	}

	private void initializeAmUrlStreamHandlerFactory() {
		System.setProperty("com.sun.identity.systemconfiguration", "com.sun.identity.configuration.SystemProperties");

		// The AMURLStreamHandlerFactory overwrites java.protocol.handler.pkgs, so save the current
		// value, instantiate the factory and then restore the saved value.
		final String propertyName = "java.protocol.handler.pkgs";
		final String protocolPkgs = System.getProperty(propertyName);
		// The property is cleared before the factory is created and restored only if it held text,
		// so an empty original value stays cleared.
		System.clearProperty(propertyName);
		new AMURLStreamHandlerFactory();
		if (StringUtils.hasText(protocolPkgs)) {
			System.setProperty(propertyName, protocolPkgs);
		}
	}

	public SsoToken getSystemAccountContext() {
		if (null == systemSsoToken) {
			createNewSystemAccountContext();
		} else {
			try {
				// A cached system token is refreshed on each call; if the refresh fails a new
				// admin token is created.
				refreshSession(systemSsoToken.getSsoTokenId());
			} catch (final SecurityClientSsoException e) {
				systemSsoToken = null;
				LOGGER.error("Unable to refresh system sso token. Creating new token ...");
				createNewSystemAccountContext();
			}
		}

        return systemSsoToken;
    }

    private void createNewSystemAccountContext() {
    	// Runs the admin token action in a privileged block; the result may be null, which leaves
    	// systemSsoToken as it was.
    	final SSOToken ssoToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
		if (null != ssoToken) {
			try {
				systemSsoToken = createNewSsoToken(ssoToken);
				LOGGER.info("System account token created successfully.");
			} catch (final SecurityClientSsoException e) {
				systemSsoToken = null;
				LOGGER.error("Failed to create system sso token.", e);
			}
		} else {
			LOGGER.error("Failed to create system sso token.");
		}
	}

    private SsoToken createNewSsoToken(final SSOToken token) throws SecurityClientSsoException {
    	// no valid token was found
    	if (null == token) {
    		return null;
    	}
    	try {
			return new SsoToken(token, token.getAuthLevel(), token.getAuthType(), token.getHostName(),
					token.getIPAddress(), token.getIdleTime(), token.getMaxSessionTime(), token.getMaxIdleTime(),
					token.getPrincipal(), token.getTokenID().toString(), token.getTimeLeft());
		} catch (final SSOException e) {
			throw new SecurityClientSsoException(e);
		}
    }
}
