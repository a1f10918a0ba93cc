package com.jaltatia.ems.mgmt.quantum.jmx;

import com.jaltatia.ems.mgmt.quantum.Authenticator;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SessionManagerProxy;
import com.jaltatia.ems.mgmt.quantum.UsernamePasswordAuthenticatorProxy;
import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManager;
import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManagerProxy;

/**
 * The JMX Standard MBean pattern requires the interface to be named after this class plus "MBean".
 * Renaming either one stops it registering as a Standard MBean.
 */
public class SsoClientService implements SsoClientServiceMBean {
    
    /**
     * Each proxy is created once per instance, so every getter call returns the same object for
     * the life of this MBean.
     */
    private SessionManager sessionManager = new SessionManagerProxy();
    private Authenticator authenticator = new UsernamePasswordAuthenticatorProxy();
    private AuthorizationManager authorizationManager = new AuthorizationManagerProxy();
    
    /**
     * Gets the {@link SessionManager} instance to be used by this SSO Client.
     * 
     * @return Returns a {@link SessionManager} instance.
     */
    @Override
    public SessionManager getSessionManager() {
        // Shown through JMX as the SessionManager attribute, named after this getter.
        return sessionManager;
    }
    
    /**
     * Gets the Authenticator to be used internally by this SSO Client.
     * 
     * @return The username/password based Authenticator instance.
     */
    @Override
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    /**
     * Gets the {@link AuthorizationManager} instance to be used by this SSO Client.
     * 
     * @return Returns an {@link AuthorizationManager} instance.
     */
    @Override
    public AuthorizationManager getAuthorizationManager() {
        return authorizationManager;
    }
}
