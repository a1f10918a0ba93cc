/*
 * Checks that Authenticator signs users on at the fixture's security server and maps the answer
 * into an SsoToken. It also checks that a rejected password surfaces the server's own message, and
 * that signing on fails with IllegalStateException when no server host is configured.
 */
package com.jaltatia.ems.mgmt.quantum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignOnTest {

    private static Authenticator authenticator;

    @BeforeClass
    public static void configureClient() throws Exception {
        SsoClientFixture.configure();
        authenticator = (Authenticator) JmxUtils.getInstance().getBean(Authenticator.class);
    }

    @Test
    public void signsOnWithUserNamePasswordAndRealm() throws Exception {
        // This three-argument form names the realm, "/". The other tests use the two-argument
        // form.
        SsoToken token = authenticator.validateUsernameAndPassword("alice", "alice-secret", "/");

        // The principal carries the full directory name, not the short user name that was signed
        // on with.
        assertEquals("uid=alice,ou=people,dc=openam,dc=example", token.getPrincipal().getName());
        assertEquals("DataStore", token.getAuthType());
        assertEquals(0, token.getAuthLevel());
        assertEquals("localhost", token.getHostName());
        assertEquals("127.0.0.1", token.getIPAddress().getHostAddress());
        // The limits come in minutes while the time left is in seconds. So a 120-minute session
        // gives a time left just under 7200, hence the check above 7000.
        assertEquals(120, token.getMaxSessionTime());
        assertEquals(30, token.getMaxIdleTime());
        assertTrue(token.getTimeLeft() > 7000);
        assertTrue(token.getSsoTokenId().startsWith("AQIC"));
    }

    @Test
    public void aWrongPasswordFailsWithTheServersMessage() {
        try {
            authenticator.validateUsernameAndPassword("alice", "wrong");
            fail("signed on with a wrong password");
        } catch (AuthenticationException e) {
            // The server's failure text must reach the caller unchanged inside
            // AuthenticationException.
            assertEquals("Authentication Failed!!", e.getMessage());
        }
    }

    @Test(expected = IllegalStateException.class)
    public void signOnNeedsAConfiguredSecurityServer() throws Exception {
        // clearProperty gives back the old value, which finally puts back so that later tests in
        // this JVM still find the server.
        String fqdn = System.clearProperty("security.server.fqdn");
        try {
            new UsernamePasswordAuthenticatorProxy().validateUsernameAndPassword("alice", "alice-secret");
        } finally {
            System.setProperty("security.server.fqdn", fqdn);
        }
    }
}
