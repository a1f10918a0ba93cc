package com.jaltatia.ems.mgmt.smgr.client.abstraction;

import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManager;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;

/**
 * Class that will generate the correct service depending on if the client is running in the server or not.
 */
public final class ServiceAccessor {

    /**
     * Retrieves an implementation of a SessionManager depending on the environment the client is executing in.
     * 
     * @return SessionManager implementation
     */
    public SessionManager getSessionManager() {
        SessionManager sessionManager = null;

        // Determine what client the user is using to access the SDK
        boolean isSmgrSsoClient = ServerUtils.isSmgrSsoClientEnvironment();

        // Select a Session Manager based on the client execution environment
        if (isSmgrSsoClient) {
            try {
                // In the SSO client environment the manager comes from a bean lookup instead of
                // local construction; any lookup or cast failure is rethrown unchecked with the
                // original as cause, so callers get no checked exception.
                sessionManager = (SessionManager) JmxUtils.getInstance().getBean(SessionManager.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            // Server mode builds a new wrapper on every call, so each call returns a distinct
            // instance with its own lookup of the underlying session manager.
            sessionManager = new SmgrSessionManager();
        }
        return sessionManager;
    }

    /**
     * Retrieves an implementation of a AuthorizationManager depending on the environment the client is executing in.
     * 
     * @return AuthorizationManager implementation
     */
    public AuthorizationManager getAuthorizationManager() {
        AuthorizationManager authorizationManager = null;

        // Determine what client the user is using to access the SDK
        boolean isSmgrSsoClient = ServerUtils.isSmgrSsoClientEnvironment();

        // Select an Authorization Manager based on the client execution environment
        if (isSmgrSsoClient) {
            try {
                // Same selection rule as the session manager: a bean lookup in the SSO client
                // environment, with any failure rethrown as IllegalStateException carrying the
                // cause.
                authorizationManager = (AuthorizationManager) JmxUtils.getInstance().getBean(AuthorizationManager.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            // A fresh instance per call in server mode; nothing here caches or shares it.
            authorizationManager = new SmgrAuthorizationManager();
        }
        return authorizationManager;
    }
}
