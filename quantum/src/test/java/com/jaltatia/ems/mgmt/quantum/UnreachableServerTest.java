/*
 * Checks that configuring the client completes when the security server can't be reached.
 * Properties are stored while the fixture's server runs, the server is then stopped, and
 * configuration must still mark the client initialized and start the monitor.
 */
package com.jaltatia.ems.mgmt.quantum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.ServerProperties;

import java.util.Properties;

import org.junit.Test;

public class UnreachableServerTest {

    @Test
    public void startUpGoesOnWhenTheSecurityServerIsUnreachable() throws Exception {
        // prepare() rather than configure(), so the client is configured only after the server is
        // down.
        SsoClientFixture fixture = SsoClientFixture.prepare();
        int port = fixture.standIn.getPort();
        fixture.standIn.stop();
        Properties stored = new ServerProperties().getServerProperties();
        // The stored port is the stopped server's, so configuration is aimed at an address where
        // nothing answers.
        assertEquals(String.valueOf(port), stored.getProperty("security.server.port"));

        Configurator.getInstance().configureSsoClient();

        assertTrue(Configurator.getInstance().isSsoClientInitialized());
        assertEquals("true", System.getProperty("security.server.initialized"));
        assertTrue(ConfiguratorTest.isMonitorRunning());
    }
}
