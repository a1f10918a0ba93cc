/*
 * Logs a user in to an OpenAM realm by answering the login module's callbacks with the given name
 * and password. The result is wrapped in the module's own SsoToken. The two-argument forms use the
 * root realm. validateUsernameAndPassword fails with AuthenticationException if the login does not
 * end in SUCCESS, if the token cannot be read, or if any callback other than a name or password is
 * requested.
 */
package com.jaltatia.ems.mgmt.quantum;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.authentication.spi.AuthLoginException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * Class to authenticate using username and password.
 *
 */
class OpenAMUsernamePasswordAuthenticator implements Authenticator {

    /**
     * The root realm, used whenever the caller names no realm.
     */
    private static final String DEFAULT_REALM = "/";

	/**
	 * Validate the given username and password with the entity data store.
	 *
	 * @param username the user name
	 * @param password the password
	 * @throws AuthenticationException if unable to authenticate user
	 */
	public SsoToken validateUsernameAndPassword(final String username, final String password) throws AuthenticationException {
		return validateUsernameAndPassword(username, password, DEFAULT_REALM);
	}

    /**
     * Authenticate the user name.
     *
     * @param username the user name
     * @param password the password
     * @param orgname the realm
     * @return SSO token
     * @throws AuthenticationException if unable to authenticate user
     */
    public SsoToken validateUsernameAndPassword(final String username, final String password, final String orgname)
    		throws AuthenticationException {
    	SSOToken token = null;
		AuthContext context = authenticate(orgname, username, password);

		// Any non-success status, such as a failed login, is reported with the context's own error
		// message.
		if( context.getStatus() != AuthContext.Status.SUCCESS) {
			throw new AuthenticationException(context.getErrorMessage());
		}

		try {
			token = context.getSSOToken();
		} catch (final Exception e) {
			throw new AuthenticationException(e);
		}

		// The token's fields are copied into SsoToken here. An SSOException while reading them is
		// wrapped as AuthenticationException.
		return createNewSsoToken(token);
    }

    public AuthContext authenticate(final String username, final String password) throws Exception {
    	return authenticate(DEFAULT_REALM, username, password);
    }

	public AuthContext authenticate(final String orgname, final String username, final String password) throws AuthenticationException {
		AuthContext loginContext = null;
		try {
			loginContext = new AuthContext(orgname);
			// login() only starts the exchange; the credentials are supplied afterwards through
			// the requirement loop.
			loginContext.login();
		} catch (final AuthLoginException e) {
			throw new AuthenticationException(e.getLocalizedMessage(), e);
		}

		// Modules can ask in several rounds. For example, a name in one round and a password in
		// the next both get answered before the loop ends.
		while (loginContext.hasMoreRequirements()) {
			final Callback[] callbacks = loginContext.getRequirements();
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof NameCallback) {
					final NameCallback nc = (NameCallback) callbacks[i];
					nc.setName(username);
				} else if (callbacks[i] instanceof PasswordCallback) {
					final PasswordCallback pc = (PasswordCallback) callbacks[i];
					pc.setPassword(password.toCharArray());
				} else {
					// Any other callback type ends the login at once, because the method has only
					// a name and a password to give.
					throw new AuthenticationException("Unknown callback: " + callbacks[i].getClass());
				}
			}

			// Submitting the answered callbacks may produce further requirements, which the loop
			// condition checks again.
			loginContext.submitRequirements(callbacks);
		}

    	return loginContext;
	}

    private SsoToken createNewSsoToken(final SSOToken token) throws AuthenticationException {
    	try {
			return new SsoToken(token, token.getAuthLevel(), token.getAuthType(), token.getHostName(),
					token.getIPAddress(), token.getIdleTime(), token.getMaxSessionTime(), token.getMaxIdleTime(),
					token.getPrincipal(), token.getTokenID().toString(), token.getTimeLeft());
		} catch (final SSOException e) {
			throw new AuthenticationException(e);
		}
    }
}
