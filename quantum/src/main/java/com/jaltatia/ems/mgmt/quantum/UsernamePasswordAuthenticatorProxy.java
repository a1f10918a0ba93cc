/*
 * Passes username and password checks to an OpenAMUsernamePasswordAuthenticator, built on the
 * first call once the security.server.fqdn system property is confirmed set; later calls reuse
 * that delegate. Both authenticate overloads always throw UnsupportedOperationException.
 */
package com.jaltatia.ems.mgmt.quantum;

import com.sun.identity.authentication.AuthContext;

public class UsernamePasswordAuthenticatorProxy implements Authenticator {

    private Authenticator authenticator;

    public SsoToken validateUsernameAndPassword(String username, String password)
            throws AuthenticationException {
        return getDelegate().validateUsernameAndPassword(username, password);
    }

    private Authenticator getDelegate() {
        // If the property check throws, the delegate stays null, so the next call checks again.
        if (null == authenticator) {
            validateSecurityServerProperties();
            authenticator = new OpenAMUsernamePasswordAuthenticator();
        }
        return authenticator;
    }

    public SsoToken validateUsernameAndPassword(String username, String password, String orgName)
            throws AuthenticationException {
        return getDelegate().validateUsernameAndPassword(username, password, orgName);
    }

    public AuthContext authenticate(String username, String password) throws Exception {
        throw new UnsupportedOperationException();
    }

    public AuthContext authenticate(String orgName, String username, String password) throws Exception {
        throw new UnsupportedOperationException();
    }

    private void validateSecurityServerProperties() {
        String securityServerName = System.getProperty("security.server.fqdn");
        if (null == securityServerName) {
            throw new IllegalStateException("Security Server is not configured.");
        }
    }
}
