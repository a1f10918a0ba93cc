/*
 * Stand-in for the management server's web agent (not to be had here): signs users on against the
 * stand-in data's user list and keeps their sessions in memory, with the HTTP sessions registered
 * under each, which are invalidated when the session is terminated.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import com.jaltatia.ems.mgmt.standin.StandInData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SsoSessionManager {

    private final StandInData data = StandInData.load();
    private final Map<String, SsoAuthenticationContext> sessions = new ConcurrentHashMap<String, SsoAuthenticationContext>();
    private final Map<String, Set<HttpSession>> httpSessions = new ConcurrentHashMap<String, Set<HttpSession>>();
    /** The SSO id of the request the current thread handles, as read by getAccountContextFromRequest. */
    private final ThreadLocal<String> currentSsoId = new ThreadLocal<String>();
    private SsoAuthenticationContext systemContext;

    /** @return the new session's context, or null when the user name or password is wrong */
    public SsoAuthenticationContext getAccountContext(String username, String password) {
        if (!data.isValidLogin(username, password)) {
            return null;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        SsoAuthenticationContext context = new SsoAuthenticationContext(id, username, data.getPrincipalName(username),
                data.getMaxSeconds(), data.getIdleSeconds());
        sessions.put(id, context);
        return context;
    }

    /** @return the context of an active session, or null */
    public SsoAuthenticationContext getAccountContextFromId(String ssoId) {
        SsoAuthenticationContext context = null == ssoId ? null : sessions.get(ssoId);
        return null != context && context.getStatus() == SsoSessionStatus.active ? context : null;
    }

    /** Reads the SSO cookie named by com.iplanet.am.cookie.name. */
    public SsoAuthenticationContext getAccountContextFromRequest(HttpServletRequest request) {
        String cookieName = System.getProperty("com.iplanet.am.cookie.name");
        currentSsoId.remove();
        if (null != request.getCookies()) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equalsIgnoreCase(String.valueOf(cookieName))) {
                    currentSsoId.set(cookie.getValue());
                }
            }
        }
        return getAccountContextFromId(currentSsoId.get());
    }

    public String getCurrentSsoId() {
        String ssoId = currentSsoId.get();
        return null == ssoId ? "" : ssoId;
    }

    public SsoSessionStatus getStatus(String ssoId) {
        SsoAuthenticationContext context = sessions.get(ssoId);
        return null == context ? SsoSessionStatus.unknown : context.getStatus();
    }

    public long getIdleTimeInSecond(String ssoId) {
        SsoAuthenticationContext context = getAccountContextFromId(ssoId);
        return null == context ? 0 : context.getIdleSeconds();
    }

    public long getMaxIdleTimeInSecond(String ssoId) {
        SsoAuthenticationContext context = getAccountContextFromId(ssoId);
        return null == context ? 0 : context.getMaxIdleSeconds();
    }

    public long getTimeLeftInSecond(String ssoId) {
        SsoAuthenticationContext context = getAccountContextFromId(ssoId);
        return null == context ? 0 : context.getTimeLeftSeconds();
    }

    public void refreshSession(String ssoId) {
        SsoAuthenticationContext context = getAccountContextFromId(ssoId);
        if (null != context) {
            context.touch();
        }
    }

    public void registerHttpSession(String ssoId, HttpSession session) {
        if (null != getAccountContextFromId(ssoId)) {
            Set<HttpSession> registered = httpSessions.get(ssoId);
            if (null == registered) {
                registered = new HashSet<HttpSession>();
                httpSessions.put(ssoId, registered);
            }
            registered.add(session);
        }
    }

    public void deregisterHttpSessions(String ssoId) {
        httpSessions.remove(ssoId);
    }

    /** Ends the session and invalidates the HTTP sessions registered under it. */
    public void termiateSession(String ssoId) {
        SsoAuthenticationContext context = sessions.get(ssoId);
        if (null != context) {
            context.terminate();
        }
        Set<HttpSession> registered = httpSessions.remove(ssoId);
        if (null != registered) {
            for (HttpSession session : registered) {
                session.invalidate();
            }
        }
    }

    public void terminateCurrentSsoId() {
        termiateSession(getCurrentSsoId());
    }

    /** The application user's session, signed on anew when the last one is no longer active. */
    public synchronized SsoAuthenticationContext getSystemAccountContext() {
        if (null == systemContext || systemContext.getStatus() != SsoSessionStatus.active) {
            systemContext = getAccountContext(data.getApplicationUser(), data.getApplicationPassword());
        }
        return systemContext;
    }
}
