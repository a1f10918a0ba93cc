/*
 * Tests Configurator's life cycle of the SSO client against SsoClientFixture: configuring from the
 * stored server properties, from a given Properties object or from placeholder values, and
 * resetting. Before each test the client is reset and the fixture's properties are saved again
 * through ServerProperties, so every test starts unconfigured from the same stored file, with the
 * one shared Configurator instance. Results are read from AMConfig.properties in the instance
 * folder, the security.server.initialized system property, the beans registered in JmxUtils and
 * the SECURITY-SERVER-MONITOR thread.
 */
package com.jaltatia.ems.mgmt.quantum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManager;
import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManagerProxy;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.ServerProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfiguratorTest {

    private static SsoClientFixture fixture;
    private static File amConfig;
    private final Configurator configurator = Configurator.getInstance();

    @BeforeClass
    public static void startStandIn() throws Exception {
        fixture = SsoClientFixture.prepare();
        // default is the instance folder when no security.client.instance.name is stored; the
        // given-properties test names another.
        amConfig = new File(fixture.folder, "OpenSSOClient/default/AMConfig.properties");
    }

    @Before
    public void resetClientAndStoredProperties() throws Exception {
        // Resetting first means the configureSsoClient call in each test does real work rather
        // than returning at once.
        configurator.resetSsoClientConfiguration();
        new ServerProperties().save(fixture.serverProperties);
    }

    @Test
    public void configuresFromTheStoredPropertiesOnce() throws Exception {
        Properties stored = new ServerProperties().getServerProperties();
        // A backup server is stored beforehand so the test can see configuring rewrite the stored
        // file from the server's site list.
        stored.setProperty("security.backup.server.fqdn", "old-backup.example");
        new ServerProperties().save(stored);

        configurator.configureSsoClient();

        assertTrue(amConfig.isFile());
        assertTrue(configurator.isSsoClientInitialized());
        assertEquals("true", System.getProperty("security.server.initialized"));
        assertTrue(isMonitorRunning());
        // Configuring registers the proxies as the SessionManager and AuthorizationManager beans.
        assertTrue(JmxUtils.getInstance().getBean(SessionManager.class) instanceof SessionManagerProxy);
        assertTrue(JmxUtils.getInstance().getBean(AuthorizationManager.class) instanceof AuthorizationManagerProxy);
        // one site in the server's list: the stored backup server is removed
        assertNull(new ServerProperties().getServerProperties().getProperty("security.backup.server.fqdn"));

        // a second call does nothing
        assertTrue(amConfig.delete());
        // Once configured, a second call returns early, so the deleted AMConfig.properties is not
        // written again.
        configurator.configureSsoClient();
        assertFalse(amConfig.exists());
    }

    @Test
    public void resetEmptiesTheInstanceFolderAndConfiguringAgainWorks() throws Exception {
        configurator.configureSsoClient();
        Object sessionManager = JmxUtils.getInstance().getBean(SessionManager.class);

        configurator.resetSsoClientConfiguration();

        // Reset empties the instance folder but leaves the folder itself in place.
        assertEquals(0, amConfig.getParentFile().list().length);
        assertFalse(isMonitorRunning());
        assertFalse(configurator.isSsoClientConfigured());
        assertFalse(configurator.isSsoClientInitialized());

        configurator.configureSsoClient();
        assertTrue(configurator.isSsoClientInitialized());
        assertTrue(isMonitorRunning());
        assertSame(SessionManagerProxy.class, JmxUtils.getInstance().getBean(SessionManager.class).getClass());
        // Configuring again registers a new proxy of the same class, not the instance from before
        // the reset.
        assertFalse(sessionManager == JmxUtils.getInstance().getBean(SessionManager.class));
    }

    @Test
    public void configuresFromGivenPropertiesWithTheMandatoryOnes() throws Exception {
        Properties incomplete = new Properties();
        incomplete.putAll(fixture.serverProperties);
        incomplete.remove("com.iplanet.am.cookie.name");
        try {
            // Without the cookie name the call throws IllegalStateException mentioning mandatory
            // properties and leaves the client uninitialized.
            configurator.configureSsoClient(incomplete);
            fail("cookie name missing");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("mandatory"));
        }
        assertFalse(configurator.isSsoClientInitialized());

        Properties given = new Properties();
        given.putAll(fixture.serverProperties);
        // Given properties are saved as the stored ones, and the instance name chooses the
        // AMConfig folder.
        given.setProperty("security.client.instance.name", "given");
        configurator.configureSsoClient(given);

        assertEquals("given", new ServerProperties().getServerProperties().getProperty("security.client.instance.name"));
        assertTrue(new File(fixture.folder, "OpenSSOClient/given/AMConfig.properties").isFile());
        assertTrue(configurator.isSsoClientInitialized());
    }

    @Test
    public void configuresFromPlaceholdersAndTakesTheCookieNameFromThePrimaryNode() throws Exception {
        Properties stored = new ServerProperties().getServerProperties();
        // Stored values may be placeholder names; configureSsoClient with a Map replaces each one
        // with its value.
        stored.setProperty("security.server.fqdn", "SECURITY_SERVER");
        stored.setProperty("com.iplanet.am.cookie.name", "undecided");
        stored.setProperty("security.server.admin.user.password", "ADMIN_PASSWORD");
        new ServerProperties().save(stored);

        Map<String, String> values = new HashMap<String, String>();
        values.put("SECURITY_SERVER", "LOCALHOST");
        // Holds a $ and a backslash, which regular-expression replacement treats specially; the
        // stored value must keep them as written.
        values.put("ADMIN_PASSWORD", "pa$$word\\1");
        configurator.configureSsoClient(values);

        Properties updated = new ServerProperties().getServerProperties();
        // The fqdn is stored lower-cased although the value given was LOCALHOST.
        assertEquals("localhost", updated.getProperty("security.server.fqdn"));
        assertEquals("pa$$word\\1", updated.getProperty("security.server.admin.user.password"));
        // the stand-in's GR state names localhost as the PRIMARY node
        assertEquals("localhost", updated.getProperty("com.iplanet.am.cookie.name"));
        assertTrue(configurator.isSsoClientInitialized());
    }

    /** Whether a monitor thread runs, once a stopped one has had a moment to end. */
    static boolean isMonitorRunning() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SECURITY-SERVER-MONITOR")) {
                // Gives a monitor thread that was told to stop up to 200 ms to end; only one still
                // alive after that counts, so each running monitor makes the check take that long.
                thread.join(200);
                if (thread.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }
}
