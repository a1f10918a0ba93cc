package com.jaltatia.ems.mgmt.smgr.client.abstraction;

/**
 * Utility class used to determine if client code is running in the context of the server.
 */
public final class ServerUtils {

    /**
     * Indicates whether client code is running as an SSO client, i.e. the QUANTUM_SERVER_MODE system property is not set.
     * 
     * @return boolean true if the QUANTUM_SERVER_MODE system property is not set, false otherwise
     */
    public static boolean isSmgrSsoClientEnvironment() {
        String serverMode = System.getProperty("QUANTUM_SERVER_MODE"); //$NON-NLS-1$
        // Only presence is tested, so a property set to any value, even an empty string, selects
        // server mode and this returns false.
        return (null == serverMode);
    }
}
