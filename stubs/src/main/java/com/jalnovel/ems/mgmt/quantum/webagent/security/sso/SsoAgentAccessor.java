/*
 * Stand-in for the management server's web agent (not to be had here): hands out the agent's one
 * SSO session manager.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

public final class SsoAgentAccessor {

    private static final SsoAgentAccessor INSTANCE = new SsoAgentAccessor();

    private final SsoSessionManager sessionManager = new SsoSessionManager();

    private SsoAgentAccessor() {
    }

    public static SsoAgentAccessor getInstance() {
        return INSTANCE;
    }

    public SsoSessionManager getSsoSessionManager() {
        return sessionManager;
    }
}
