/*
 * Stand-in for the management server's web agent (not to be had here): the status of an SSO
 * session as the agent reports it.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

public enum SsoSessionStatus {
    unknown, active, timeout, terminated, expired
}
