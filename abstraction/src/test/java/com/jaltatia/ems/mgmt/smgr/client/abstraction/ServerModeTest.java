/*
 * Checks that, with QUANTUM_SERVER_MODE set, the SessionManager and AuthorizationManager obtained
 * from ServiceAccessor sign accounts on, track and end their sessions, and answer permission
 * questions. Both managers are static, built once in the @BeforeClass method after the system
 * properties are set, and shared by every test. The permission checks work either on an explicit
 * token or on the token held in SessionManager.CURRENT_SSO_TOKEN.
 */
package com.jaltatia.ems.mgmt.smgr.client.abstraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.ems.mgmt.quantum.SecurityClientException;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoSessionStatus;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManager;
import com.jaltatia.ems.mgmt.standin.ContainerObjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerModeTest {

    private static SessionManager sessionManager;
    private static AuthorizationManager authorizationManager;

    @BeforeClass
    public static void enterServerMode() {
        System.setProperty("QUANTUM_SERVER_MODE", "true");
        // The cookie name set here must match the name given to ContainerObjects.requestWithCookie
        // further down, or the token id could not be read from that request.
        System.setProperty("com.iplanet.am.cookie.name", "localhost");
        // Two separate ServiceAccessor instances are used; both are built only after the
        // properties above are in place.
        sessionManager = new ServiceAccessor().getSessionManager();
        authorizationManager = new ServiceAccessor().getAuthorizationManager();
    }

    @Test
    public void managesSessionsThroughTheWebAgent() throws Exception {
        SsoToken token = sessionManager.getAccountContext("alice", "alice-secret");
        String id = token.getSsoTokenId();
        assertEquals("uid=alice,ou=people,dc=openam,dc=example", token.getName());
        // The maximum session time is asserted as the raw number 120, while the time-left check
        // below is in seconds.
        assertEquals(120, token.getMaxSessionTime());

        assertEquals(token.getName(), sessionManager.getAccountContextFromId(id).getName());
        // Resolves the token from a request whose cookie, named as in the property set above,
        // carries the token id.
        assertEquals(id, sessionManager.getAccountContextFromRequest(ContainerObjects.requestWithCookie("localhost", id)).getSsoTokenId());
        assertEquals(SsoSessionStatus.active, sessionManager.getStatus(id));
        // The session was opened a moment earlier, so its idle time is expected to be close to
        // zero.
        assertTrue(sessionManager.getIdleTimeInSecond(id) < 5);
        assertEquals(1800, sessionManager.getMaxIdleTimeInSecond(id));
        assertTrue(sessionManager.getTimeLeftInSecond(id) > 7000);
        // Only checks that a refresh of an active session does not throw; no result is asserted.
        sessionManager.refreshSession(id);
        assertEquals("uid=amldapuser,ou=people,dc=openam,dc=example", sessionManager.getSystemAccountContext().getName());

        AtomicBoolean invalidated = new AtomicBoolean();
        // The registered HTTP session sets the flag when it is invalidated, which shows that
        // terminating the SSO session also ends the linked HTTP session.
        sessionManager.registerHttpSession(id, ContainerObjects.session(invalidated));
        sessionManager.terminateSession(id);
        assertTrue(invalidated.get());
        assertEquals(SsoSessionStatus.terminated, sessionManager.getStatus(id));
        // Once the session is terminated, a lookup by its id gives null rather than throwing.
        assertNull(sessionManager.getAccountContextFromId(id));
        // An id that was never issued yields the unknown status instead of an exception.
        assertEquals(SsoSessionStatus.unknown, sessionManager.getStatus("no-such-id"));
        // A wrong password yields a null token, not an exception.
        assertNull(sessionManager.getAccountContext("alice", "wrong"));
    }

    @Test
    public void decidesThroughTheWebAgent() throws Exception {
        SsoToken bob = sessionManager.getAccountContext("bob", "bob-secret");
        // Decisions map each action to its set of values; here "write" maps to exactly {"allow"}.
        assertEquals(Collections.singleton("allow"), authorizationManager.getDecisions(bob, "UserService/users").get("write"));
        assertEquals(Arrays.asList("write"), authorizationManager.getAllowedPermissions(bob, "UserService/users"));
        assertTrue(authorizationManager.isAllGranted(bob, "UserService/users", "write"));
        // Requirements are a comma-separated action list; neither "read" nor "delete" is allowed,
        // so the check fails.
        assertFalse(authorizationManager.isAnyGranted(bob, "UserService/users", "read,delete"));

        // The overloads without a token read the current token from here; it is removed in the
        // finally block so a later test on this thread starts with no current token.
        SessionManager.CURRENT_SSO_TOKEN.set(bob);
        try {
            // Two decisions come back for this resource.
            assertEquals(2, authorizationManager.getDecisions("UserService/users").size());
            assertEquals(Arrays.asList("write"), authorizationManager.getAllowedPermissions("UserService/users"));
            // "write" alone is enough for the any check, but "read" makes the all check below
            // fail.
            assertTrue(authorizationManager.isAnyGranted("UserService/users", "read,write"));
            assertFalse(authorizationManager.isAllGranted("UserService/users", "read,write"));
        } finally {
            SessionManager.CURRENT_SSO_TOKEN.remove();
        }
    }

    @Test
    public void refusesMissingTokensAndRequirements() throws Exception {
        try {
            // No current token is set here, so the call fails before any decision is asked for.
            authorizationManager.isAllGranted("UserService/users", "read");
            fail("no current token");
        } catch (SecurityClientException e) {
            assertEquals("SSO Token not found.", e.getMessage());
        }
        try {
            // An empty requirement string is refused with IllegalArgumentException even though a
            // valid token is given.
            authorizationManager.isAnyGranted(sessionManager.getAccountContext("bob", "bob-secret"), "UserService/users", "");
            fail("empty requirements");
        } catch (IllegalArgumentException e) {
            assertEquals("Requirments is null or empty.", e.getMessage());
        }
    }
}
