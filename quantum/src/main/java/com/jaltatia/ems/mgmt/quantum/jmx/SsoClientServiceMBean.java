package com.jaltatia.ems.mgmt.quantum.jmx;

import com.jaltatia.ems.mgmt.quantum.Authenticator;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManager;

/**
 * This Standard MBean (JMX) interface can be used by client applications to get
 * the {@link SessionManager} and the {@link Authenticator} instances to be used
 * internally by this SSO Client.
 * 
 */
public interface SsoClientServiceMBean {
    
    /**
     * Gets the {@link SessionManager} instance to be used by this SSO Client.
     * 
     * @return Returns a {@link SessionManager} instance.
     */
    public SessionManager getSessionManager();
    
    /**
     * Gets the Authenticator to be used internally by this SSO Client.
     * 
     * @return The Authenticator instance.
     */
    public Authenticator getAuthenticator();

    /**
     * Gets the {@link AuthorizationManager} instance to be used by this SSO Client.
     * 
     * @return Returns an {@link AuthorizationManager} instance.
     */
    public AuthorizationManager getAuthorizationManager();
}
