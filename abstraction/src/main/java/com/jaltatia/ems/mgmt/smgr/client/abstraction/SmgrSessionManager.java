package com.jaltatia.ems.mgmt.smgr.client.abstraction;

import com.jaltatia.ems.mgmt.quantum.SecurityClientSsoException;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoSessionStatus;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Smgr implementation of the SessionManager
 */
public class SmgrSessionManager implements SessionManager {

    /**
     * All calls are forwarded to this single delegate, obtained once at construction.
     */
    private SsoSessionManager sessionManager;

    /**
     * Default constructor that looks up the SessionManager.
     */
    public SmgrSessionManager() {
        // Attempt to retrieve an instance of the SessionManager
        this.sessionManager = SsoAgentAccessor.getInstance().getSsoSessionManager();
    }

    /**
     * Deregister all the http (application http) session.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     */
    @Override
    public void deregisterHttpSessions(String ssoId) {
        this.sessionManager.deregisterHttpSessions(ssoId);
    }

    /**
     * Retrieves an SSO token.
     * 
     * @param username
     *            the login name.
     * @param password
     *            the password.
     * @return the SSO token.
     */
    @Override
    public SsoToken getAccountContext(String username, String password) throws SecurityClientSsoException {
        SsoAuthenticationContext authenticationContext = this.sessionManager.getAccountContext(username, password);
        return createNewSsoToken(authenticationContext);
    }

    /**
     * Retrieves an SSO token.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     * @return the SSO token.
     */
    @Override
    public SsoToken getAccountContextFromId(String ssoId) throws SecurityClientSsoException  {
        SsoAuthenticationContext authenticationContext = this.sessionManager.getAccountContextFromId(ssoId);
        return createNewSsoToken(authenticationContext);
    }

    /**
     * Retrieves an SSO token.
     * 
     * @param request
     *            the current HTTP servlet request.
     * @return the SSO token.
     */
    @Override
    public SsoToken getAccountContextFromRequest(HttpServletRequest request) throws SecurityClientSsoException {
        SsoAuthenticationContext authenticationContext = this.sessionManager.getAccountContextFromRequest(request);
        return createNewSsoToken(authenticationContext);
    }

    /**
     * Retrieves the SSO Id of the current authenticated user.
     * 
     * @return the current authenticated user SSO Id.
     */
    @Override
    public String getCurrentSsoId() {
        return this.sessionManager.getCurrentSsoId();
    }

    /**
     * Retrieves the idle time in seconds for an authenticated web session.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     * @return the idle time in seconds.
     */
    @Override
    public long getIdleTimeInSecond(String ssoId) {
        return this.sessionManager.getIdleTimeInSecond(ssoId);
    }

    /**
     * Retrieves the maximum allowed idle time in seconds for an authenticated web session.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     * @return the maximum idle time in second.
     */
    @Override
    public long getMaxIdleTimeInSecond(String ssoId) {
        return this.sessionManager.getMaxIdleTimeInSecond(ssoId);
    }

    /**
     * Retrieves the SSO session status.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     * @return the SSO session status.
     */
    @Override
    public SsoSessionStatus getStatus(String ssoId) {
        // Retrieve the status
        com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionStatus status = this.sessionManager.getStatus(ssoId);

        // Determine the client version of the status
        SsoSessionStatus smgrClientStatus = null;
        // Maps the platform status enum onto the client enum by constant name, so the two sets of
        // names must stay aligned. A null status from the delegate throws NullPointerException at
        // this switch.
        switch (status) {
        case active:
            smgrClientStatus = SsoSessionStatus.active;
            break;
        case unknown:
            smgrClientStatus = SsoSessionStatus.unknown;
            break;
        case terminated:
            smgrClientStatus = SsoSessionStatus.terminated;
            break;
        case expired:
            smgrClientStatus = SsoSessionStatus.expired;
            break;
        case timeout:
            smgrClientStatus = SsoSessionStatus.timeout;
            break;
        default:
            // Any platform status without a listed counterpart is reported as unknown instead of
            // failing.
            smgrClientStatus = SsoSessionStatus.unknown;
            break;
        }
        return smgrClientStatus;
    }

    /**
     * Retrieves the SSO token of the system account.
     * 
     * @return the SSO token of the system account.
     */
    @Override
    public SsoToken getSystemAccountContext() {
        SsoAuthenticationContext authenticationContext = this.sessionManager.getSystemAccountContext();
        return createNewSsoToken(authenticationContext);
    }

    /**
     * Retrieves the time left in seconds for an authenticated web session.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     * @return the time left in seconds.
     */
    @Override
    public long getTimeLeftInSecond(String ssoId) {
        return this.sessionManager.getTimeLeftInSecond(ssoId);
    }

    /**
     * Refreshes an authenticated web session.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     */
    @Override
    public void refreshSession(String ssoId) throws SecurityClientSsoException {
        this.sessionManager.refreshSession(ssoId);
    }

    /**
     * Register the current http (application http) session.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     * @param session
     *            the http (application http) session.
     */
    @Override
    public void registerHttpSession(String ssoId, HttpSession session) {
        this.sessionManager.registerHttpSession(ssoId, session);
    }

    /**
     * Terminate the current authenticated SSO web session.
     */
    @Override
    public void terminateCurrentSsoId() {
        this.sessionManager.terminateCurrentSsoId();
    }

    /**
     * Terminate an authenticated SSO web session.
     * 
     * @param ssoId
     *            unique id of the authenticated web session.
     */
    @Override
    public void terminateSession(String ssoId) {
        // The client name terminateSession maps onto the delegate's termiateSession; the delegate
        // method is spelled that way and the call must match it.
        this.sessionManager.termiateSession(ssoId);
    }

    /**
     * Utility method that will generate a SsoToken from a SsoAuthenticationContext.
     * 
     * @param authenticationContext
     *            authenticationContext used for the token creation
     * @return SsoToken generated from a given SsoAuthenticationContext
     */
    private SsoToken createNewSsoToken(SsoAuthenticationContext authenticationContext) {
        SsoToken ssoToken = null;
        // A null context, for example from a failed login or an unknown id, gives a null token;
        // callers of every token-returning method must be ready for null.
        if (null != authenticationContext) {
            try {
                Map<String, Object> ssoTokenProperties = authenticationContext.getSsoTokenProperties();
                ssoToken = new SsoToken(authenticationContext.getSsoToken(), ssoTokenProperties);
            } catch (Exception e) {
                // Any failure while reading the token properties or building the token is
                // swallowed and returns null, so a null token does not tell a missing session
                // apart from a construction error.
                return null;
            }
        }
        return ssoToken;
    }

}
