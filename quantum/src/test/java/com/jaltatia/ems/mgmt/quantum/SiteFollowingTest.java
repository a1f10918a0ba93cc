/*
 * Checks that the client, configured from data that lists a second site, stores that site's host
 * as the backup server. It then checks that the server monitor thread rebuilds a working naming
 * URL after the configured one stops answering. The test breaks the URL, wakes the monitor, then
 * polls until the URL is rebuilt or 20 seconds pass.
 */
package com.jaltatia.ems.mgmt.quantum;

import static org.junit.Assert.assertEquals;

import com.iplanet.am.util.SystemProperties;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.ServerProperties;
import com.jaltatia.ems.mgmt.standin.StandInData;

import java.io.File;

import org.junit.Test;

public class SiteFollowingTest {

    @Test
    public void storesTheOtherSiteAsBackupAndRebuildsTheNamingUrlsFromTheSitesThatAnswer() throws Exception {
        // The data file must be named before configure() starts the fixture's server, which reads
        // this property.
        System.setProperty(StandInData.DATA_PROPERTY, new File("test-classes/backup-site-data.properties").getAbsolutePath());
        SsoClientFixture fixture = SsoClientFixture.configure();
        // The only working naming URL is the one on the fixture server's port.
        String namingUrl = "https://localhost:" + fixture.standIn.getPort() + "/openam/namingservice";

        assertEquals("backup.invalid", new ServerProperties().getServerProperties().getProperty("security.backup.server.fqdn"));
        assertEquals(namingUrl, SystemProperties.get("com.iplanet.am.naming.url"));

        // the naming service stops answering at the current URL; the monitor's next check rebuilds
        // the URLs from the sites in the server's list that answer
        SystemProperties.initializeProperties("com.iplanet.am.naming.url", "https://localhost:1/openam/namingservice");
        // Threads are found by name. Interrupting wakes the monitor if it is blocked in sleep or
        // wait, so its check can come without the test waiting out the monitor's pause.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SECURITY-SERVER-MONITOR")) {
                thread.interrupt();
            }
        }
        // Polls every 100 ms for up to 20 seconds. The assertion after the loop reports the URL
        // actually left when time runs out.
        long deadline = System.currentTimeMillis() + 20000;
        while (!namingUrl.equals(SystemProperties.get("com.iplanet.am.naming.url")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(namingUrl, SystemProperties.get("com.iplanet.am.naming.url"));
    }
}
