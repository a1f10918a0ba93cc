/*
 * Hands every SessionManager call to one shared OpenAM-backed manager, but only after confirming
 * that the security.server.fqdn system property is set. Otherwise each call fails with
 * IllegalStateException. The proxy holds no state of its own, so all proxy instances share the
 * same delegate and the same SSO-to-HTTP-session map.
 */
package com.jaltatia.ems.mgmt.quantum;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionManagerProxy implements SessionManager {

	/**
	 * Static, so the delegate is built once, when this class is initialized, before any
	 * configuration check. Building it adjusts system properties for OpenAM URL handling.
	 */
	private static SessionManager sessionManager = new OpenAMSessionManager();

	public SsoSessionStatus getStatus(final String ssoId) {
		return getDelegate().getStatus(ssoId);
	}

	public void terminateSession(final String ssoId) {
		getDelegate().terminateSession(ssoId);
	}

	public void refreshSession(final String ssoId) throws SecurityClientSsoException {
		getDelegate().refreshSession(ssoId);
	}

	public long getIdleTimeInSecond(final String ssoId) {
		return getDelegate().getIdleTimeInSecond(ssoId);
	}

	public long getMaxIdleTimeInSecond(final String ssoId) {
		return getDelegate().getMaxIdleTimeInSecond(ssoId);
	}

	public long getTimeLeftInSecond(final String ssoId) {
		return getDelegate().getTimeLeftInSecond(ssoId);
	}

	public void registerHttpSession(final String ssoId, final HttpSession httpSession) {
		getDelegate().registerHttpSession(ssoId, httpSession);
	}

	public void deregisterHttpSessions(final String ssoId) {
		getDelegate().deregisterHttpSessions(ssoId);
	}

	public String getCurrentSsoId() {
		return getDelegate().getCurrentSsoId();
	}

	public void terminateCurrentSsoId() {
		getDelegate().terminateCurrentSsoId();
	}

	public SsoToken getAccountContextFromId(final String ssoId) throws SecurityClientSsoException {
		return getDelegate().getAccountContextFromId(ssoId);
	}

	public SsoToken getAccountContextFromRequest(final HttpServletRequest request) throws SecurityClientSsoException {
		return getDelegate().getAccountContextFromRequest(request);
	}

	public SsoToken getAccountContext(final String userName, final String password) throws SecurityClientSsoException {
		return getDelegate().getAccountContext(userName, password);
	}

	public SsoToken getSystemAccountContext() {
		return getDelegate().getSystemAccountContext();
	}

    /**
     * The check runs on every call rather than once, so setting or clearing the property at
     * runtime takes effect for the next request.
     */
    private SessionManager getDelegate() {
    	if (!isSecurityServerConfigured()) {
    		throw new IllegalStateException("Security Server is not configured. Cannot process request.");
    	}
        return sessionManager;
    }

	private boolean isSecurityServerConfigured() {
		// Only whether the property is present is checked; its value is never inspected.
		final String securityServer = System.getProperty("security.server.fqdn");
		return null != securityServer;
	}

}
