/*
 * Checks how the registry client reports failures. It starts the server through RegistryFixture
 * with one service URL blanked and another pointed at a path the server does not serve. Each test
 * then signs on a fresh RegistryManager and expects a specific exception type or message.
 */
package com.jaltatia.ems.mgmt.smgr.client.registry;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegistryErrorsTest {

    @BeforeClass
    public static void startWithAMissingAndAWrongUrl() throws Exception {
        // Changes come in name and value pairs; PORT in a value is replaced by the server's actual
        // port.
        RegistryFixture.start("MANAGED_RESOURCE_SERVICE_URL", "",
                "NAVIGATION_MENU_ITEM_WS_URL", "https://localhost:PORT/ws/registry/unknown");
    }

    @Test(expected = ServiceNotFoundException.class)
    public void aKeyWithoutUrlIsAServiceNotFound() throws Exception {
        // The managed resource service URL is blank, which surfaces as ServiceNotFoundException.
        RegistryFixture.signedOn("alice", "alice-secret").getAllManagedResources();
    }

    @Test
    public void anOperationFailureCarriesTheServersMessage() throws Exception {
        try {
            // The server refuses the unknown type, and its message is kept at the end of the
            // exception text.
            RegistryFixture.signedOn("alice", "alice-secret").createManagedResource("elementType=Unknown\nreleaseNumber=1");
            fail("unknown type");
        } catch (RegistryException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Unknown resource type: Unknown"));
        }
    }

    @Test
    public void anHttpErrorIsARegistryException() throws Exception {
        try {
            // The navigation menu URL points at an unserved path; the resulting HTTP error carries
            // that path in its message.
            RegistryFixture.signedOn("alice", "alice-secret").registerNavigationMenuItem("<item><id>x</id></item>");
            fail("no such service");
        } catch (RegistryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/ws/registry/unknown"));
        }
    }

    @Test
    public void wrongCredentialsAreRefused() throws Exception {
        try {
            RegistryFixture.signedOn("alice", "wrong").createManagedResource("elementType=Router\nreleaseNumber=1");
            fail("wrong password");
        } catch (RegistryException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Invalid user name or password."));
        }
    }

    @Test(expected = IllegalStateException.class)
    public void theRegistryNeedsAConfiguredSecurityServer() throws Exception {
        // clearProperty returns the earlier value, which the fixture set to "localhost", so the
        // finally block can restore it without passing null.
        String fqdn = System.clearProperty("security.server.fqdn");
        try {
            RegistryFixture.signedOn("alice", "alice-secret").getAllManagedResources();
        } finally {
            System.setProperty("security.server.fqdn", fqdn);
        }
    }
}
