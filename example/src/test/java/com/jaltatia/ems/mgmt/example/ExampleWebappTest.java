/*
 * Runs the example webapp end to end: a SecurityServerStandIn on a free port writes the client
 * properties, embedded Tomcat serves the webapp, and each test sends plain HttpURLConnection
 * requests that never follow redirects, so status, Location and Set-Cookie can be checked
 * directly. The tests cover the init servlet, sign-on through the AuthenticationFilter, the SSO
 * filter's pass-through and logout, the policy servlet's page and the guard on the protected path.
 * Nothing keeps cookies between requests, so the SSO cookie, named localhost, and JSESSIONID are
 * passed by hand in Cookie headers.
 */
package com.jaltatia.ems.mgmt.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.ems.mgmt.standin.SecurityServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExampleWebappTest {

    private static SecurityServerStandIn standIn;
    private static Tomcat tomcat;
    /**
     * Ends in the context path /example, so every path given to get is relative to the webapp.
     */
    private static String base;

    @BeforeClass
    public static void startStandInAndTomcat() throws Exception {
        standIn = SecurityServerStandIn.start(0);
        // A fresh temporary folder under the working directory keeps earlier runs' configuration
        // out; it is written before Tomcat starts, and the init test expects the webapp to be
        // already configured.
        standIn.writeClientProperties(Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "sso-client").toFile());
        // The protected path redirects here when no user is signed on, which the later tests check
        // as a Location ending in /login.html.
        System.setProperty("security.server.auth.login_url", "/login.html");
        // Port 0 again; the bound port is read back from the connector's getLocalPort.
        tomcat = ExampleLauncher.start(0);
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/example";
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        tomcat.stop();
    }

    /** A response: status, body, Location and Set-Cookie headers. */
    private static final class Reply {
        int status;
        String body = "";
        String location;
        /**
         * Each Set-Cookie header is kept whole, attributes included, so tests can look for Domain
         * and Secure as well as read a value through cookie.
         */
        List<String> cookies = new ArrayList<String>();

        String cookie(String name) {
            for (String cookie : cookies) {
                if (cookie.startsWith(name + "=")) {
                    // The value runs from after "name=" to the first ';', or to the end when there
                    // is none: "localhost=abc; Domain=localhost" gives abc, and a cleared cookie
                    // written as localhost="" gives the two quote characters, not null.
                    return cookie.substring(name.length() + 1, cookie.indexOf(';') < 0 ? cookie.length() : cookie.indexOf(';'));
                }
            }
            // null means no Set-Cookie header starts with that name followed by '='.
            return null;
        }
    }

    private static Reply get(String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Without this the connection would follow a 302 itself, and the test would see the target
        // page instead of the redirect.
        connection.setInstanceFollowRedirects(false);
        // headers alternates name and value, so its length must be even.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        Reply reply = new Reply();
        // getResponseCode sends the request; the header fields read next all come from that
        // response.
        reply.status = connection.getResponseCode();
        reply.location = connection.getHeaderField("Location");
        if (null != connection.getHeaderFields().get("Set-Cookie")) {
            reply.cookies.addAll(connection.getHeaderFields().get("Set-Cookie"));
        }
        // For a status of 400 or more getInputStream throws, so the body comes from
        // getErrorStream, which may be null; the body then stays empty.
        InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (null != in) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int length; (length = in.read(buffer)) != -1;) {
                body.write(buffer, 0, length);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            reply.body = body.toString("UTF-8");
        }
        return reply;
    }

    /** Signs on through the AuthenticationFilter and returns the SSO cookie it set. */
    private static String signOn(String user, String password) throws IOException {
        // j_security_server=1 with username and password signs on; the result is the localhost
        // cookie's value, or null when sign-on fails and sets no such cookie.
        return get("/public/index.html?j_security_server=1&username=" + user + "&password=" + password).cookie("localhost");
    }

    @Test
    public void initServletConfiguresTheClientAndReconfiguresOnReset() throws Exception {
        // The webapp configured the client when it started, so a plain /init only reports that;
        // resetClientConfig makes it configure again, and the sign-on after it shows the new
        // configuration works.
        assertEquals("<operationSuccess>SMGR SSO client is already configured.</operationSuccess>", get("/init").body);
        assertEquals("<operationSuccess>SMGR SSO client configured.</operationSuccess>", get("/init?resetClientConfig").body);
        assertTrue(signOn("alice", "alice-secret").startsWith("AQIC"));
    }

    @Test
    public void authenticationFilterSetsTheSsoCookieAndRedirects() throws Exception {
        // Here the j_username and j_password names are used, while signOn uses username and
        // password, so both forms are accepted; the relative goto returns as an absolute URL on
        // the same host.
        Reply reply = get("/public/index.html?j_security_server=1&j_username=alice&j_password=alice-secret&goto=/example/policy");
        assertEquals(302, reply.status);
        assertEquals(base + "/policy", reply.location);
        // The SSO cookie is set for the domain localhost and marked Secure, even though this test
        // talks plain HTTP.
        assertTrue(reply.cookies.get(0).contains("Domain=localhost"));
        assertTrue(reply.cookies.get(0).contains("Secure"));

        Reply failed = get("/public/index.html?j_security_server=1&username=alice&password=wrong");
        assertEquals(302, failed.status);
        // A failed sign-on still redirects, to a path ending in /, and sets no SSO cookie at all.
        assertTrue(failed.location.endsWith("/"));
        assertEquals(null, failed.cookie("localhost"));
    }

    @Test
    public void ssoFilterLetsSignedOnRequestsThroughAndLogsOut() throws Exception {
        String sso = signOn("alice", "alice-secret");
        // The first protected request with the SSO cookie creates the container session; its
        // JSESSIONID is kept so the logout below can be shown to end that session as well.
        String session = get("/protected/index.html", "Cookie", "localhost=" + sso).cookie("JSESSIONID");
        String cookies = "localhost=" + sso + "; JSESSIONID=" + session;

        Reply page = get("/policy", "Cookie", cookies);
        assertEquals(200, page.status);
        // The page names the signed-on user's DN; the body is the assertion message, so a failure
        // shows what was rendered.
        assertTrue(page.body, page.body.contains("Current SSO Context: uid=alice,ou=people,dc=openam,dc=example"));
        // The public area answers without any cookie.
        assertEquals(200, get("/public/index.html").status);
        // an excluded context counts only at the start of the path
        assertEquals(302, get("/reports/public-holidays").status);

        // goto names another host, so it is not followed: logout redirects to the security
        // server's logout page and clears the localhost cookie with an empty quoted value.
        Reply foreign = get("/policy?logout&goto=https://elsewhere.example.com/", "Cookie", cookies);
        assertTrue(foreign.location, foreign.location.endsWith("/openam/UI/Logout"));
        assertTrue(foreign.cookies.toString(), foreign.cookies.toString().contains("localhost=\"\"; Domain=localhost"));
        // the SSO session is gone, and with it the HTTP session registered under it
        Reply stale = get("/policy?servicename=UserService", "Cookie", cookies);
        assertEquals(302, stale.status);
        // The original path and query return URL-encoded in the login redirect's goto, so signing
        // on leads back to the same request.
        assertTrue(stale.location, stale.location.endsWith("/openam/UI/Login?goto=/policy%3Fservicename%3DUserService"));
        // Sent with only the container session cookie and no SSO cookie, the request now lands on
        // the configured login page.
        assertTrue(get("/protected/index.html", "Cookie", "JSESSIONID=" + session).location.endsWith("/login.html"));

        String again = signOn("bob", "bob-secret");
        // A goto inside this webapp is followed as given, a relative path, instead of the server's
        // logout page.
        assertEquals("/example/public/index.html", get("/policy?logout&goto=/example/public/index.html", "Cookie", "localhost=" + again).location);
        // With no cookie the policy path is not public and redirects.
        assertEquals(302, get("/policy").status);
    }

    @Test
    public void policyClientServletShowsTheDecisionsOfTheSignedOnUser() throws Exception {
        String cookie = "localhost=" + signOn("alice", "alice-secret");
        // requirements is a comma list; the user is granted read but not write, so the all-of
        // check is false and the any-of check is true.
        String page = get("/policy?servicename=UserService&resource=users&requirements=read,write", "Cookie", cookie).body;

        assertTrue(page, page.contains("read = [allow]"));
        assertTrue(page, page.contains("Allowed Permissions ----------\n<br>\nread\n"));
        assertTrue(page, page.contains("Are all requirements [read,write] granted - <b>false</b>"));
        assertTrue(page, page.contains("Is any requirement [read,write] granted - <b>true</b>"));

        // The requirement is URL-encoded markup; the page must show it HTML-escaped and never as
        // raw tags.
        String escaped = get("/policy?servicename=UserService&resource=users&requirements=" + URLEncoder.encode("<i>read</i>", "UTF-8"),
                "Cookie", cookie).body;
        assertTrue(escaped, escaped.contains("[&lt;i&gt;read&lt;/i&gt;]"));
        assertFalse(escaped.contains("<i>read"));

        // An unknown service is reported as a message in the page; a stack trace would contain a
        // tab followed by "at ", which the second check rejects.
        String unknown = get("/policy?servicename=Nope&resource=users", "Cookie", cookie).body;
        assertTrue(unknown, unknown.contains("No such service: Nope"));
        assertFalse(unknown, unknown.contains("\tat "));
    }

    @Test
    public void ssoClientAuthenticatorGuardsTheProtectedPath() throws Exception {
        // Three ways pass the protected path: credentials as request parameters, HTTP Basic with
        // user:password in Base64, and an SSO cookie from an earlier sign-on.
        assertTrue(get("/protected/index.html?j_username=alice&j_password=alice-secret").body.contains("protected page"));
        String basic = "Basic " + DatatypeConverter.printBase64Binary("bob:bob-secret".getBytes("UTF-8"));
        assertTrue(get("/protected/index.html", "Authorization", basic).body.contains("protected page"));
        String sso = signOn("alice", "alice-secret");
        assertTrue(get("/protected/index.html", "Cookie", "localhost=" + sso).body.contains("protected page"));

        // With none of them the request is sent to the configured login page, and the SSO cookie
        // is cleared in the same response.
        Reply none = get("/protected/index.html");
        assertEquals(302, none.status);
        assertTrue(none.location.endsWith("/login.html"));
        assertTrue(none.cookies.toString(), none.cookies.toString().contains("localhost=\"\"; Domain=localhost"));
        // Wrong credentials are refused the same way, with a redirect rather than an error status.
        assertEquals(302, get("/protected/index.html?j_username=alice&j_password=wrong").status);
    }
}
