/*
 * Stand-in for the management server's web agent (not to be had here): hands out the agent's
 * authorization decision manager.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol;

public class AuthorizationAgentAccessor {

    private static final AuthorizationDecisionManager DECISION_MANAGER = new AuthorizationDecisionManager();

    public AuthorizationDecisionManager getAuthorizationDecisionManager() {
        return DECISION_MANAGER;
    }
}
