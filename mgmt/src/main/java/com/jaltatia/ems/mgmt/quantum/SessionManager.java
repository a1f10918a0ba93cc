/*
 * Declares the contract for single sign on sessions, each identified by an SSO id string. It
 * covers reading a session's status and timing, ending or refreshing it, and tying HTTP sessions
 * to it. It also resolves an SsoToken from an id, a request or credentials.
 */
package com.jaltatia.ems.mgmt.quantum;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>The <code>SessionManager</code> interface manages single sign on sessions and gives access to the
 * user information held in their <code>SsoToken</code>.</p>
 */
public interface SessionManager {
    /**
     * As an interface field this is implicitly final and shared by every class. Each thread reads
     * only the token it set itself, and null before it sets one.
     */
    public static ThreadLocal<SsoToken> CURRENT_SSO_TOKEN = new ThreadLocal<SsoToken>();

    public SsoSessionStatus getStatus(String ssoId);

    public void terminateSession(String ssoId);

    public void refreshSession(String ssoId) throws SecurityClientSsoException;

    public long getIdleTimeInSecond(String ssoId);

    public long getMaxIdleTimeInSecond(String ssoId);

    public long getTimeLeftInSecond(String ssoId);

    public void registerHttpSession(String ssoId, HttpSession httpSession);

    public void deregisterHttpSessions(String ssoId);

    public String getCurrentSsoId();

    public void terminateCurrentSsoId();

    public SsoToken getAccountContextFromId(String ssoId) throws SecurityClientSsoException;

    public SsoToken getAccountContextFromRequest(HttpServletRequest request) throws SecurityClientSsoException;

    public SsoToken getAccountContext(String userName, String password) throws SecurityClientSsoException;

    public SsoToken getSystemAccountContext();
}
