/*
 * Checks AuthorizationManager against the policy table of the test data. It covers per-action
 * decision sets for a given token or for the current thread's token, the list of allowed actions,
 * and the all and any checks over comma-separated requirements. It also covers how malformed
 * context ids, services with no policies and policy service errors surface. Two users signed on
 * once for the class get different rights on the same resource, which tells a token-based decision
 * from a fixed one.
 */
package com.jaltatia.ems.mgmt.smgr.client.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.ems.mgmt.quantum.Authenticator;
import com.jaltatia.ems.mgmt.quantum.SecurityClientException;
import com.jaltatia.ems.mgmt.quantum.SecurityClientSsoException;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoClientFixture;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.smgr.client.abstraction.ServiceAccessor;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class AuthorizationManagerTest {

    private static AuthorizationManager authorizationManager;
    private static SsoToken alice;
    private static SsoToken bob;

    @BeforeClass
    public static void signOn() throws Exception {
        SsoClientFixture.configure();
        authorizationManager = (AuthorizationManager) JmxUtils.getInstance().getBean(AuthorizationManager.class);
        Authenticator authenticator = (Authenticator) JmxUtils.getInstance().getBean(Authenticator.class);
        // Both users sign on through the two-argument form, without a realm.
        alice = authenticator.validateUsernameAndPassword("alice", "alice-secret");
        bob = authenticator.validateUsernameAndPassword("bob", "bob-secret");
    }

    @Test
    public void decidesForAGivenTokenAsThePolicyTableSays() throws Exception {
        Map<String, Set<String>> expected = new HashMap<String, Set<String>>();
        expected.put("read", Collections.singleton("allow"));
        expected.put("write", Collections.singleton("deny"));
        expected.put("delete", Collections.singleton("deny"));
        // Decisions map each action to its set of values: read is allowed, while write and delete
        // are denied.
        assertEquals(expected, authorizationManager.getDecisions(alice, "UserService/users"));
        // Only actions without a deny make the allowed list, so the list is just read.
        assertEquals(Arrays.asList("read"), authorizationManager.getAllowedPermissions(alice, "UserService/users"));
        assertTrue(authorizationManager.isAllGranted(alice, "UserService/users", "read"));
        // All of "read,write" fails because write is denied.
        assertFalse(authorizationManager.isAllGranted(alice, "UserService/users", "read,write"));
        // Any of "write,read" passes on read, whatever the order of the requirements.
        assertTrue(authorizationManager.isAnyGranted(alice, "UserService/users", "write,read"));

        // The second user gets the opposite on the same resource, with write allowed and read
        // denied.
        assertEquals(Arrays.asList("write"), authorizationManager.getAllowedPermissions(bob, "UserService/users"));
        assertFalse(authorizationManager.isAnyGranted(bob, "UserService/users", "read,delete"));
    }

    @Test
    public void decidesForTheCurrentToken() throws Exception {
        // The overloads without a token take it from CURRENT_SSO_TOKEN. It is removed in finally
        // so that the check below, and later tests on this thread, see no token.
        SessionManager.CURRENT_SSO_TOKEN.set(bob);
        try {
            // Only the keys are compared, and a TreeSet equals any set with the same members.
            assertEquals(new TreeSet<String>(Arrays.asList("read", "write")),
                    authorizationManager.getDecisions("UserService/users").keySet());
            assertEquals(Arrays.asList("write"), authorizationManager.getAllowedPermissions("UserService/users"));
            assertTrue(authorizationManager.isAllGranted("UserService/users", "write"));
            assertFalse(authorizationManager.isAnyGranted("UserService/users", "read"));
        } finally {
            SessionManager.CURRENT_SSO_TOKEN.remove();
        }
        try {
            // With no current token the call must fail with SecurityClientSsoException, not fall
            // back to some other session.
            authorizationManager.getAllowedPermissions("UserService/users");
            fail("no current token");
        } catch (SecurityClientSsoException e) {
            assertTrue(e.getMessage().contains("SSO Token"));
        }
    }

    @Test
    public void theServiceAccessorHandsOutTheSameManagerOutsideServerMode() {
        // Outside server mode the accessor must give the very bean instance from the registry, not
        // a new manager.
        assertSame(authorizationManager, new ServiceAccessor().getAuthorizationManager());
    }

    @Test
    public void aContextIdNeedsExactlyOneSlash() throws Exception {
        // Both a missing slash and an extra slash must be rejected before any lookup, with the
        // "Policy Evaluator" message.
        for (String contextId : new String[] {"UserService", "UserService/users/all"}) {
            try {
                authorizationManager.getDecisions(alice, contextId);
                fail(contextId);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().contains("Policy Evaluator"));
            }
        }
    }

    @Test
    public void aServiceWithoutPoliciesGrantsNothing() throws Exception {
        // A service with no policies gives empty results and grants nothing, rather than failing.
        assertTrue(authorizationManager.getDecisions(alice, "EmptyService/users").isEmpty());
        assertTrue(authorizationManager.getAllowedPermissions(alice, "EmptyService/users").isEmpty());
        assertFalse(authorizationManager.isAnyGranted(alice, "EmptyService/users", "read"));
    }

    @Test
    public void anErrorOfThePolicyServiceReachesTheCaller() throws Exception {
        try {
            // The policy service's own error text must come back inside
            // SecurityClientAuthorizationException.
            authorizationManager.getDecisions(alice, "UnknownService/users");
            fail("the policy service knows no such service");
        } catch (SecurityClientAuthorizationException e) {
            assertTrue(e.getMessage().contains("No such service: UnknownService"));
        } catch (SecurityClientException e) {
            throw new AssertionError("not an authorization failure: " + e);
        }
    }
}
