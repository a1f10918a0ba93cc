/*
 * Stand-in security server (stubs/): the security server (OpenAM) and the management server around
 * it can't be had here, so this plain HTTPS server on localhost answers what the security client
 * and the OpenAM client SDK send: the naming, authentication, session and policy services under
 * the context /openam, the site list, the management server's GR state and its registry web
 * services. Its users, policies and session times come from StandInData.
 */
package com.jaltatia.ems.mgmt.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SecurityServerStandIn {

    /** The keystore file (made with keytool when missing) and its password. */
    public static final String KEYSTORE_PROPERTY = "standin.keystore";
    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final String CONTEXT = "/openam";

    private final StandInData data;
    private final HttpsServer server;
    private final OpenAmServices openAm;
    private final RegistryServices registry;

    private SecurityServerStandIn(int port, StandInData data) throws Exception {
        this.data = data;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        openAm = new OpenAmServices(data, "https://localhost:" + server.getAddress().getPort());
        registry = new RegistryServices(data);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts a stand-in on the given port (0 for a free one) with the data named by the system
     * property standin.data, and points this JVM's javax.net.ssl trust and key stores at its
     * keystore unless they are set already.
     */
    public static SecurityServerStandIn start(int port) throws Exception {
        File keystore = getKeystore();
        setIfAbsent("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        setIfAbsent("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        setIfAbsent("javax.net.ssl.keyStore", keystore.getAbsolutePath());
        setIfAbsent("javax.net.ssl.keyStorePassword", KEYSTORE_PASSWORD);
        return new SecurityServerStandIn(port, StandInData.load());
    }

    /**
     * Start command: [port] [data file]. Writes sso-client/server.properties, the client's
     * security server properties for this stand-in, in the working directory.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            System.setProperty(StandInData.DATA_PROPERTY, args[1]);
        }
        SecurityServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        File folder = new File("sso-client").getAbsoluteFile();
        folder.mkdirs();
        standIn.writeClientProperties(folder);
        System.out.println("Stand-in security server listening on https://localhost:" + standIn.getPort() + CONTEXT
                + "\nClient properties: " + System.getProperty("security.server.properties.file") + "\nKeystore and truststore: " + getKeystore() + " (password "
                + KEYSTORE_PASSWORD + ")");
    }

    /**
     * Writes server.properties into the given folder: the security server properties a client of
     * this stand-in needs, with its OpenAM configuration under that folder; and names that file as
     * this JVM's security.server.properties.file.
     */
    public Properties writeClientProperties(File configFolder) throws IOException {
        File propertiesFile = new File(configFolder, "server.properties");
        System.setProperty("security.server.properties.file", propertiesFile.getAbsolutePath());
        String base = "https://localhost:" + getPort();
        Properties properties = new Properties();
        properties.setProperty("security.server.fqdn", "localhost");
        properties.setProperty("security.server.protocol", "https");
        properties.setProperty("security.server.port", String.valueOf(getPort()));
        properties.setProperty("security.server.context", CONTEXT);
        properties.setProperty("security.server.debug.folder", new File(configFolder, "debug").getAbsolutePath());
        properties.setProperty("security.server.admin.user.name", data.getApplicationUser());
        properties.setProperty("security.server.admin.user.password", data.getApplicationPassword());
        properties.setProperty("openssoclient.config.folder", configFolder.getAbsolutePath());
        properties.setProperty("com.iplanet.am.cookie.name", "localhost");
        properties.setProperty("security.server.invalid.session.url", base + CONTEXT + "/UI/Login?goto=<REQUEST_URI>");
        properties.setProperty("security.server.logout.url", base + CONTEXT + "/UI/Logout");
        properties.setProperty("security.client.openam.debug.level", "message");
        OutputStream out = new FileOutputStream(propertiesFile);
        try {
            properties.store(out, "Security server properties for the stand-in on " + base);
        } finally {
            out.close();
        }
        return properties;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public OpenAmServices getOpenAmServices() {
        return openAm;
    }

    public RegistryServices getRegistryServices() {
        return registry;
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            String answer;
            if (path.startsWith(CONTEXT + "/")) {
                answer = openAm.answer(path.substring(CONTEXT.length()), exchange.getRequestMethod(), body,
                        exchange.getRequestHeaders().getFirst("Cookie"));
            } else if (path.equals("/ws/grservice/getgrstate/test")) {
                answer = grState();
            } else if (path.startsWith(RegistryServices.PATH)) {
                answer = registry.answer(path.substring(RegistryServices.PATH.length()), parseForm(body));
            } else {
                answer = "<html><body>Stand-in security server</body></html>";
            }
            if (null == answer) {
                send(exchange, 404, "Not found: " + path);
            } else {
                send(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
    }

    /** The management server's GR nodes: this stand-in as PRIMARY, and the backup site if any. */
    private String grState() {
        StringBuilder nodes = new StringBuilder("<grmessage><grnotification><smgrGRNodes>");
        nodes.append("<grNode><nodeFQDN>localhost</nodeFQDN><nodeType>PRIMARY</nodeType><nodeState>ACTIVE</nodeState></grNode>");
        if (!data.getBackupSite().isEmpty()) {
            nodes.append("<grNode><nodeFQDN>").append(data.getBackupSite())
                    .append("</nodeFQDN><nodeType>SECONDARY</nodeType><nodeState>STANDBY</nodeState></grNode>");
        }
        return nodes.append("</smgrGRNodes></grnotification></grmessage>").toString();
    }

    /** Reads a form-urlencoded body: name=value pairs joined with &amp;, each part UTF-8 URL-encoded. */
    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String piece : body.split("&")) {
            int equals = piece.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(piece.substring(0, equals), "UTF-8"), URLDecoder.decode(piece.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void setIfAbsent(String name, String value) {
        if (null == System.getProperty(name)) {
            System.setProperty(name, value);
        }
    }

    /** The keystore with the key pair for host name localhost, made with the JDK's keytool when missing. */
    public static synchronized File getKeystore() throws IOException, InterruptedException {
        File keystore = new File(System.getProperty(KEYSTORE_PROPERTY, "standin.p12")).getAbsoluteFile();
        if (!keystore.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .inheritIO().start();
            if (0 != keytool.waitFor() || !keystore.isFile()) {
                throw new IOException("keytool failed to make " + keystore);
            }
        }
        return keystore;
    }

    private static SSLContext createSslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(getKeystore());
        try {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
