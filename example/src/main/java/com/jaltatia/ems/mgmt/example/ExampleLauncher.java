package com.jaltatia.ems.mgmt.example;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts embedded Tomcat 7 on the example webapp (the folder named by the system property
 * example.webapp, by default example/src/main/webapp), under the context path /example.
 */
public final class ExampleLauncher {

    private ExampleLauncher() {
    }

    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        // Each port gets its own base directory, so servers on different ports do not share a work
        // folder. All port 0 runs share "example-tomcat-0".
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "example-tomcat-" + port).getAbsolutePath());
        // The default path is relative to the working directory, so it only resolves when started
        // from the project root.
        tomcat.addWebapp("/example", new File(System.getProperty("example.webapp", "example/src/main/webapp")).getAbsolutePath());
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // getLocalPort gives the bound port, which is the useful one when 0 was passed.
        System.out.println("Example webapp on http://localhost:" + tomcat.getConnector().getLocalPort() + "/example/");
        // This blocks until Tomcat receives its shutdown command.
        tomcat.getServer().await();
    }
}
