/*
 * Stand-in for the management server's web agent (not to be had here): one signed-on session,
 * with the idle and maximum times the agent counts for it.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import com.jaltatia.security.iam.JaltatiaPrincipal;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class SsoAuthenticationContext {

    private final String ssoTokenId;
    private final String userName;
    private final String principalName;
    private final long maxSeconds;
    private final long idleSeconds;
    private final long created = System.currentTimeMillis();
    private volatile long lastAccess = created;
    private volatile boolean terminated;

    SsoAuthenticationContext(String ssoTokenId, String userName, String principalName, long maxSeconds, long idleSeconds) {
        this.ssoTokenId = ssoTokenId;
        this.userName = userName;
        this.principalName = principalName;
        this.maxSeconds = maxSeconds;
        this.idleSeconds = idleSeconds;
    }

    /** The agent's own token object; the stand-in's is the session id. */
    public Object getSsoToken() {
        return ssoTokenId;
    }

    public String getUserName() {
        return userName;
    }

    /** The token properties under the keys and types the client's SsoToken expects. */
    public Map<String, Object> getSsoTokenProperties() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("authLevel", Integer.valueOf(0));
        properties.put("authType", "DataStore");
        properties.put("hostName", "localhost");
        properties.put("ipAddress", InetAddress.getLoopbackAddress());
        properties.put("idleTime", Long.valueOf(getIdleSeconds()));
        properties.put("maxSessionTime", Long.valueOf(maxSeconds / 60));
        properties.put("maxIdleTime", Long.valueOf(idleSeconds / 60));
        properties.put("principal", new JaltatiaPrincipal(principalName));
        properties.put("ssoTokenId", ssoTokenId);
        properties.put("timeLeft", Long.valueOf(getTimeLeftSeconds()));
        return properties;
    }

    long getIdleSeconds() {
        return (System.currentTimeMillis() - lastAccess) / 1000;
    }

    long getMaxIdleSeconds() {
        return idleSeconds;
    }

    long getTimeLeftSeconds() {
        return Math.max(0, maxSeconds - (System.currentTimeMillis() - created) / 1000);
    }

    SsoSessionStatus getStatus() {
        if (terminated) {
            return SsoSessionStatus.terminated;
        }
        if (System.currentTimeMillis() - created >= maxSeconds * 1000) {
            return SsoSessionStatus.expired;
        }
        if (System.currentTimeMillis() - lastAccess >= idleSeconds * 1000) {
            return SsoSessionStatus.timeout;
        }
        return SsoSessionStatus.active;
    }

    void touch() {
        lastAccess = System.currentTimeMillis();
    }

    void terminate() {
        terminated = true;
    }
}
