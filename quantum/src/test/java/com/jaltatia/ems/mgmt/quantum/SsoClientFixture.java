package com.jaltatia.ems.mgmt.quantum;

import com.jaltatia.ems.mgmt.standin.SecurityServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the stand-in security server and stores the server properties that point this JVM's
 * security client at it, in a new folder under target/.
 */
public final class SsoClientFixture {

    public final SecurityServerStandIn standIn;
    public final File folder;
    public final Properties serverProperties;

    private SsoClientFixture() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back with getPort().
        standIn = SecurityServerStandIn.start(0);
        // Each fixture gets its own new folder under the working directory, so fixtures never
        // share files. The folder is not deleted afterwards.
        folder = Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "sso-client").toFile();
        serverProperties = standIn.writeClientProperties(folder);
    }

    /** The stand-in and stored properties, the client not yet configured. */
    public static SsoClientFixture prepare() throws Exception {
        return new SsoClientFixture();
    }

    /** The stand-in and stored properties, the client configured through the Configurator. */
    public static SsoClientFixture configure() throws Exception {
        SsoClientFixture fixture = prepare();
        // Configures from the properties just stored by the constructor.
        Configurator.getInstance().configureSsoClient();
        return fixture;
    }
}
