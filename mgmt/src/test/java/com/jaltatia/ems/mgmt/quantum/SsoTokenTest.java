/*
 * Checks how SsoToken is built from a property map: a complete map gives a token whose getters
 * return the stored values, while a map with a missing key, or a value of the wrong type, is
 * refused with an IllegalArgumentException whose message names the problem.
 */
package com.jaltatia.ems.mgmt.quantum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SsoTokenTest {

    /**
     * A complete map with each value in the type the constructor expects: an Integer authLevel,
     * Longs for the times, an InetAddress, and a Principal whose name becomes the token's name.
     */
    private static Map<String, Object> properties() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("authLevel", 1);
        properties.put("authType", "DataStore");
        properties.put("hostName", "localhost");
        properties.put("ipAddress", InetAddress.getLoopbackAddress());
        properties.put("idleTime", 5L);
        properties.put("maxSessionTime", 120L);
        properties.put("maxIdleTime", 30L);
        properties.put("principal", new Principal() {
            public String getName() {
                return "alice";
            }
        });
        properties.put("ssoTokenId", "id-1");
        properties.put("timeLeft", 7000L);
        return properties;
    }

    /**
     * The test fails if the map is accepted, and also if it is refused with any other message.
     */
    private static void assertRefused(Map<String, Object> properties, String message) {
        try {
            new SsoToken("token", properties);
            fail("accepted " + properties);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void buildsATokenFromCompleteProperties() {
        SsoToken token = new SsoToken("token", properties());
        assertEquals("alice", token.getName());
        assertEquals(7000L, token.getTimeLeft());
        assertEquals(1, token.getAuthLevel());
    }

    @Test
    public void refusesAMissingKeyOrAWrongType() {
        Map<String, Object> missing = properties();
        // A missing key gives only the general message, with no field named after it, unlike the
        // wrong-type cases below.
        missing.remove("hostName");
        assertRefused(missing, "SSO Token Properties are incomplete.");

        Map<String, Object> intTimeLeft = properties();
        // The literal 30 boxes to Integer, not Long, so timeLeft counts as missing even though the
        // key is present.
        intTimeLeft.put("timeLeft", 30);
        assertRefused(intTimeLeft, "SSO Token Properties are incomplete. TimeLeft is missing.");

        Map<String, Object> longAuthLevel = properties();
        // The reverse holds for authLevel: a Long is refused where an Integer is required.
        longAuthLevel.put("authLevel", 1L);
        assertRefused(longAuthLevel, "SSO Token Properties are incomplete. AuthLevel is missing.");

        Map<String, Object> namePrincipal = properties();
        // A plain String with the user's name is not a Principal.
        namePrincipal.put("principal", "alice");
        assertRefused(namePrincipal, "SSO Token Properties are incomplete. Principal is missing.");
    }
}
