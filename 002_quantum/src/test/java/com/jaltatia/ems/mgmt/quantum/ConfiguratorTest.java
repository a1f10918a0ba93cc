package com.jaltatia.ems.mgmt.quantum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;

import java.io.File;

import org.junit.Test;

public class ConfiguratorTest {

    @Test
    public void configuresTheClientFromTheStoredServerProperties() throws Exception {
        File folder = SsoClientFixture.configure().folder;

        assertTrue(new File(folder, "OpenSSOClient/default/AMConfig.properties").isFile());
        assertEquals("true", System.getProperty("security.server.initialized"));
        assertTrue(Configurator.getInstance().isSsoClientInitialized());
        Authenticator authenticator = (Authenticator) JmxUtils.getInstance().getBean(Authenticator.class);
        SsoToken token = authenticator.validateUsernameAndPassword("alice", "alice-secret");
        assertEquals("uid=alice,ou=people,dc=openam,dc=example", token.getName());
    }
}
