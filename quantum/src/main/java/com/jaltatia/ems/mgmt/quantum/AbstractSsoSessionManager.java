/*
 * Keeps, for each SSO id, the set of HTTP sessions registered under it, so that ending an SSO
 * session also invalidates every web session tied to it. terminateSession invalidates those HTTP
 * sessions first, then has the subclass end the SSO session, and only then drops the map entry.
 * getCurrentSsoId reads the request bound to the current thread and resolves its token through
 * getAccountContextFromRequest, which concrete subclasses must supply.
 */
package com.jaltatia.ems.mgmt.quantum;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class AbstractSsoSessionManager implements SessionManager {

	private final Map<String, Set<HttpSession>> ssoIdToHttpSessions = new HashMap<String, Set<HttpSession>>();
	protected final List<String> certificateAuthenticatedSsoIdList = new ArrayList<String>();

	private static final Logger LOGGER = Logger.getLogger(AbstractSsoSessionManager.class);

	@Override
	public void registerHttpSession(final String ssoId, final HttpSession session) {
		Set<HttpSession> sessions;
		// An existing set is reused, so a second session for the same id is added beside the
		// first, and re-adding the same session has no effect.
		if (ssoIdToHttpSessions.containsKey(ssoId)) {
			sessions = ssoIdToHttpSessions.get(ssoId);
		} else {
			sessions = new HashSet<HttpSession>();
		}

		sessions.add(session);
		ssoIdToHttpSessions.put(ssoId, sessions);
	}

	@Override
	public void deregisterHttpSessions(final String ssoId) {
		ssoIdToHttpSessions.remove(ssoId);
	}

	@Override
	public void terminateSession(final String ssoId) {
		// Order matters: deregistering first would empty the map before terminateHttpSessions
		// could find the sessions to invalidate.
		terminateHttpSessions(ssoId);
		terminateSsoSession(ssoId);
		deregisterHttpSessions(ssoId);
	}

	@Override
	public String getCurrentSsoId() {
		// An empty string, not null, is returned when there is no request token or validation
		// fails, and terminateCurrentSsoId's hasText check then skips termination.
		String ssoId = "";

		final HttpServletRequest request = WebUtils.HTTP_SERVLET_REQUEST.get();
		SsoToken ssoToken = null;
		try {
			ssoToken = getAccountContextFromRequest(request);
		} catch (final SecurityClientSsoException e) {
			LOGGER.error("Failed to validate SSO token from request.", e);
		}

		if (null != ssoToken) {
			ssoId = ssoToken.getSsoTokenId();
		}

		return ssoId;
	}

	@Override
	public void terminateCurrentSsoId() {
		final String ssoId = getCurrentSsoId();
		if (StringUtils.hasText(ssoId)) {
			terminateSession(ssoId);
		}
	}

	protected void terminateHttpSessions(final String ssoId) {
		if (ssoIdToHttpSessions.containsKey(ssoId)) {
			for (final HttpSession session : ssoIdToHttpSessions.get(ssoId)) {
				try {
					// A session that is already invalidated throws IllegalStateException here, and
					// catching it lets the loop reach the remaining sessions.
					session.invalidate();
				} catch (final Exception e) {
					// ignore the exception
				}
			}
		}
	}

	protected abstract void terminateSsoSession(final String ssoId);
}
