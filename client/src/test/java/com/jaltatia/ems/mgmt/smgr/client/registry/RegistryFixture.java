/*
 * Starts a SecurityServerStandIn, sets the server and client FQDN properties, and writes a URL
 * file whose paths all point at that server's port. That file is registered through
 * security.server.ws.url.file. signedOn then builds a new RegistryManagerProxy from a username and
 * password for each call.
 */
package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.standin.SecurityServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the stand-in security server and points the registry client at it: the shipped URL file
 * with each path on https://localhost:port, as security.server.ws.url.file, with the given
 * changes.
 */
final class RegistryFixture {

    private RegistryFixture() {
    }

    static SecurityServerStandIn start(String... urlChanges) throws Exception {
        // Port 0 is passed, and the port actually used is read back through getPort for every URL
        // and for the file name.
        SecurityServerStandIn standIn = SecurityServerStandIn.start(0);
        System.setProperty("security.server.fqdn", "localhost");
        System.setProperty("security.client.fqdn", "client.example.com");
        Properties urls = new Properties();
        // The URL file is loaded relative to this class's package; each value is taken as a path
        // and prefixed with the scheme, host and port.
        urls.load(RegistryFixture.class.getResourceAsStream("smgrWebServiceUrl.properties"));
        for (String name : urls.stringPropertyNames()) {
            urls.setProperty(name, "https://localhost:" + standIn.getPort() + urls.getProperty(name));
        }
        // The changes are applied after the prefixing, so they replace whole URLs, and an empty
        // value stays empty.
        for (int i = 0; i < urlChanges.length; i += 2) {
            urls.setProperty(urlChanges[i], urlChanges[i + 1].replace("PORT", String.valueOf(standIn.getPort())));
        }
        // The port in the file name keeps files from different starts apart; the absolute path is
        // what the property receives.
        File file = new File("registry-urls-" + standIn.getPort() + ".properties").getAbsoluteFile();
        OutputStream out = new FileOutputStream(file);
        urls.store(out, null);
        out.close();
        // The property is set only after the file has been written and closed.
        System.setProperty("security.server.ws.url.file", file.getPath());
        return standIn;
    }

    static RegistryManager signedOn(String username, String password) {
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("username", username);
        credentials.put("password", password);
        // A new proxy is built on each call, so sign-ons with different credentials do not share
        // state.
        RegistryManager registryManager = new RegistryManagerProxy();
        registryManager.init(credentials);
        return registryManager;
    }
}
