/*
 * Checks HttpClient against a SecurityServerStandIn over HTTPS with a liveness probe, a plain GET,
 * and POSTs with right and wrong credentials. Every call goes through the shared instance from
 * getInstance, so each assertion passes only if that client completes the TLS handshake with the
 * server.
 */
package com.jaltatia.ems.mgmt.smgr.client.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.ems.mgmt.standin.SecurityServerStandIn;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class HttpClientTest {

    @Test
    public void getsAndPostsOverHttpsWithTheDefaultKeystoreHelper() throws Exception {
        // Port 0 lets the operating system pick a free port, so the base URL is built from getPort
        // rather than from the 0 passed in.
        SecurityServerStandIn standIn = SecurityServerStandIn.start(0);
        String base = "https://localhost:" + standIn.getPort();
        HttpClient client = HttpClient.getInstance();

        assertTrue(client.isAlive(new URL(base), 5000));
        assertEquals("OpenSSO", client.get(base + "/openam/namingservice", new HashMap<String, String>(), "", "", false));
        assertEquals("<elements></elements>", client.post(base + "/ws/registry/elements",
                Collections.singletonMap("action", "query"), "alice", "alice-secret", false));
        // A wrong password does not make the call throw: the server's operationFailure body is
        // returned as the result, here with the last argument set to true.
        assertEquals("<operationFailure>Invalid user name or password.</operationFailure>", client.post(base + "/ws/registry/elements",
                Collections.singletonMap("action", "query"), "alice", "wrong", true));
    }
}
