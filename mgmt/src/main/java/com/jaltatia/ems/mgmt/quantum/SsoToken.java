/*
 * Holds a user's single sign on data: an opaque token object plus auth level and type, host,
 * address, idle and session times, token id and principal. The map constructor first checks that
 * every required key is present. Per-field parse helpers then type-check and copy one value each,
 * throwing IllegalArgumentException on a wrong type. The second constructor copies its arguments
 * unchecked. After construction, fields are only read back through getters, and getName delegates
 * to the principal.
 */
package com.jaltatia.ems.mgmt.quantum;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;

import java.io.Serializable;
import java.net.InetAddress;
import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A <code>SsoToken</code> encapsulates all SSO related data for a user. The underlying token object is available
 * through {@link #getSsoToken()}.
 */
public class SsoToken implements Principal, Serializable{
    private static final long serialVersionUID = -7428763729215851504L;

    /**
     * Opaque underlying token, stored and returned as given; this class never inspects its
     * contents.
     */
    private Object ssoToken;
    private int authLevel;
    private String authType;
    private String hostName;
    private InetAddress IPAddress;
    private long idleTime;
    private long maxSessionTime;
    private long maxIdleTime;
    private String ssoTokenId;
    private long timeLeft;
    private Principal principal;

    /**
     * Keys the map constructor requires. The address key is "ipAddress" in lower camel case,
     * unlike the field name. Only key presence is checked against this set, so a key mapped to
     * null still passes.
     */
    private static final Set<String> ssoTokenPropertyNames = new HashSet<String>();
    static {
        ssoTokenPropertyNames.add("authLevel");
        ssoTokenPropertyNames.add("authType");
        ssoTokenPropertyNames.add("hostName");
        ssoTokenPropertyNames.add("ipAddress");
        ssoTokenPropertyNames.add("idleTime");
        ssoTokenPropertyNames.add("maxSessionTime");
        ssoTokenPropertyNames.add("maxIdleTime");
        ssoTokenPropertyNames.add("principal");
        ssoTokenPropertyNames.add("ssoTokenId");
        ssoTokenPropertyNames.add("timeLeft");
    }

    public SsoToken(Object ssoToken, Map<String, Object> ssoTokenProperties) {
        Validate.notNull(ssoToken, "SSO Token is null.");
        Validate.notNull(ssoTokenProperties, "SSO Token properties is null.");

        // Validate SsoTokenProperties
        validateSsoTokenProperties(ssoTokenProperties);
        // The key check runs before any parsing, so a missing key yields the general "incomplete"
        // message rather than a field-specific one.
        this.ssoToken = ssoToken;
        parseAuthLevel(ssoTokenProperties);
        // authType, hostName and ssoTokenId are read via toString, so any non-null value type is
        // accepted. A key that is present but mapped to null throws NullPointerException here, not
        // IllegalArgumentException.
        this.authType = ssoTokenProperties.get("authType").toString();
        this.hostName = ssoTokenProperties.get("hostName").toString();
        parseInetAddress(ssoTokenProperties);
        parseIdleTime(ssoTokenProperties);
        parseMaxSessionTime(ssoTokenProperties);
        parseMaxIdleTime(ssoTokenProperties);
        parsePrincipal(ssoTokenProperties);
        this.ssoTokenId= ssoTokenProperties.get("ssoTokenId").toString();
        parseTimeLeft(ssoTokenProperties);
    }

    /**
     * Accepts only a boxed Long. A map holding Integer 30 fails the instanceof test and throws, so
     * callers must put 30L.
     */
    private void parseTimeLeft(Map<String, Object> ssoTokenProperties) {
        Object timeLeft = ssoTokenProperties.get("timeLeft");
        if (null != timeLeft && timeLeft instanceof Long) {
            this.timeLeft = (Long)ssoTokenProperties.get("timeLeft");
        }
        else {
            throw new IllegalArgumentException("SSO Token Properties are incomplete. TimeLeft is missing.");
        }
    }
    

    /**
     * Any Principal implementation is accepted; its getName later backs this token's getName.
     */
    private void parsePrincipal(Map<String, Object> ssoTokenProperties) {
        Object principal = ssoTokenProperties.get("principal");
        if (null != principal && principal instanceof Principal) {
            this.principal=(Principal)ssoTokenProperties.get("principal");
        }
        else {
            throw new IllegalArgumentException("SSO Token Properties are incomplete. Principal is missing.");
        }
    }

    /**
     * Same Long-only rule as timeLeft.
     */
    private void parseMaxIdleTime(Map<String, Object> ssoTokenProperties) {
        Object maxIdleTime = ssoTokenProperties.get("maxIdleTime");
        if (null != maxIdleTime && maxIdleTime instanceof Long) {
            this.maxIdleTime=(Long)ssoTokenProperties.get("maxIdleTime");
        }
        else {
            throw new IllegalArgumentException("SSO Token Properties are incomplete. MaxIdleTime is missing.");
        }
    }

    /**
     * Same Long-only rule as timeLeft.
     */
    private void parseMaxSessionTime(Map<String, Object> ssoTokenProperties) {
        Object maxSessionTime = ssoTokenProperties.get("maxSessionTime");
        if (null != maxSessionTime && maxSessionTime instanceof Long) {
            this.maxSessionTime=(Long)ssoTokenProperties.get("maxSessionTime");
        }
        else {
            throw new IllegalArgumentException("SSO Token Properties are incomplete. MaxSessionTime is missing.");
        }
    }

    /**
     * Same Long-only rule as timeLeft.
     */
    private void parseIdleTime(Map<String, Object> ssoTokenProperties) {
        Object idleTime = ssoTokenProperties.get("idleTime");
        if (null != idleTime && idleTime instanceof Long) {
            this.idleTime=(Long)ssoTokenProperties.get("idleTime");
        }
        else {
            throw new IllegalArgumentException("SSO Token Properties are incomplete. IdleTime is missing.");
        }
    }

    private void parseInetAddress(Map<String, Object> ssoTokenProperties) {
        Object ipAddress = ssoTokenProperties.get("ipAddress");
        if (null != ipAddress && ipAddress instanceof InetAddress) {
            this.IPAddress=(InetAddress)ipAddress;
        }
        else {
            throw new IllegalArgumentException("SSO Token Properties are incomplete. InetAdrress is missing.");
        }
    }

    /**
     * Requires an Integer, the reverse of the time fields: a Long 2L is rejected while Integer 2
     * passes.
     */
    private void parseAuthLevel(Map<String, Object> ssoTokenProperties) {
        Object authLevel = ssoTokenProperties.get("authLevel");
        if (null != authLevel && authLevel instanceof Integer) {
            this.authLevel= (Integer)ssoTokenProperties.get("authLevel");
        }
        else {
            throw new IllegalArgumentException("SSO Token Properties are incomplete. AuthLevel is missing.");
        }
    }

    /**
     * Checks only that all required keys exist; extra keys are ignored. Value types are checked
     * afterwards by the parse helpers.
     */
    private void validateSsoTokenProperties(Map<String, Object> ssoTokenProperties) {
        if (!ssoTokenProperties.keySet().containsAll(ssoTokenPropertyNames)) {
            throw new IllegalArgumentException("SSO Token Properties are incomplete.");
        }
    }

    /**
     * Copies arguments with no null or type checks. It can therefore build a token with a null
     * principal, on which getName throws NullPointerException.
     */
    public SsoToken(Object ssoToken, int authLevel, String authType, String hostName, InetAddress IPAddress,
            long idleTime, long maxSessionTime, long maxIdleTime, Principal principal, String ssoTokenId,
            long timeLeft) {
        this.ssoToken = ssoToken;
        this.authLevel = authLevel;
        this.authType = authType;
        this.hostName = hostName;
        this.IPAddress = IPAddress;
        this.idleTime = idleTime;
        this.maxSessionTime = maxSessionTime;
        this.maxIdleTime = maxIdleTime;
        this.principal = principal;
        this.ssoTokenId = ssoTokenId;
        this.timeLeft = timeLeft;
    }

    /**
     * Gets the Single Sign On Token for this information instance.
     *
     * @return the <code>Object</code> holding the SSO token.
     */
    public Object getSsoToken() {
        return ssoToken;
    }

    public int getAuthLevel() {
        return authLevel;
    }

    public String getAuthType() {
        return authType;
    }

    public String getHostName() {
        return hostName;
    }

    public InetAddress getIPAddress() {
        return IPAddress;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public long getMaxSessionTime() {
        return maxSessionTime;
    }

    public long getMaxIdleTime() {
        return maxIdleTime;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public String getSsoTokenId() {
        return ssoTokenId;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    /**
     * Returns the wrapped principal's name, not ssoTokenId.
     */
    public String getName() {
        return getPrincipal().getName();
    }
}
