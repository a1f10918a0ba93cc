/*
 * Exercises SessionManager against the security server that SsoClientFixture starts and configures
 * once for the class. The tests cover signing on, finding a session by id and by request cookie,
 * reading its times, terminating it, and keeping the system account's session alive. Each test
 * signs on its own session, so the tests share only the configured client and don't depend on
 * their order. The fixture is kept so that one test can end a session on the server directly,
 * behind the client's back.
 */
package com.jaltatia.ems.mgmt.quantum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.WebUtils;
import com.jaltatia.ems.mgmt.standin.ContainerObjects;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionManagerTest {

    /**
     * Kept only so that keepsTheSystemAccountSignedOn can reach the fixture's server and destroy a
     * session there.
     */
    private static SsoClientFixture fixture;
    private static SessionManager sessionManager;

    @BeforeClass
    public static void configureClient() throws Exception {
        fixture = SsoClientFixture.configure();
        // The manager comes from the JMX bean registry, after configure() has pointed the client
        // at the fixture's server.
        sessionManager = (SessionManager) JmxUtils.getInstance().getBean(SessionManager.class);
    }

    @Test
    public void managesASignedOnSession() throws Exception {
        SsoToken token = sessionManager.getAccountContext("bob", "bob-secret");
        String id = token.getSsoTokenId();

        // The same session is looked up three ways: from the sign-on result, from the id, and from
        // the cookie of a request.
        assertEquals(token.getName(), sessionManager.getAccountContextFromId(id).getName());
        assertEquals(id, sessionManager.getAccountContextFromRequest(ContainerObjects.requestWithCookie("localhost", id)).getSsoTokenId());
        assertEquals(SsoSessionStatus.active, sessionManager.getStatus(id));
        assertEquals(1800, sessionManager.getMaxIdleTimeInSecond(id));
        long timeLeft = sessionManager.getTimeLeftInSecond(id);
        // A fresh session's time left counts down from at most 7200 seconds. The 200-second margin
        // allows for the time spent since signing on.
        assertTrue(timeLeft > 7000 && timeLeft <= 7200);
        // The session was just created, so the idle time stays within a few seconds.
        assertTrue(sessionManager.getIdleTimeInSecond(id) < 5);
        // Refreshing an active session must not throw. Nothing else about its effect is checked.
        sessionManager.refreshSession(id);

        AtomicBoolean invalidated = new AtomicBoolean();
        // The flag is set by the container session's invalidate, so it shows whether termination
        // reached the registered HTTP session.
        sessionManager.registerHttpSession(id, ContainerObjects.session(invalidated));
        sessionManager.terminateSession(id);

        assertTrue(invalidated.get());
        assertEquals(SsoSessionStatus.terminated, sessionManager.getStatus(id));
        // Once terminated, a session has no time left, and the query gives 0 rather than throwing.
        assertEquals(0, sessionManager.getTimeLeftInSecond(id));
        // Looking up a terminated id must fail with SecurityClientSsoException carrying the
        // server's "Invalid session ID" text, not return a token.
        try {
            sessionManager.getAccountContextFromId(id);
            fail("the session was destroyed on the server");
        } catch (SecurityClientSsoException e) {
            assertTrue(e.getMessage().contains("Invalid session ID"));
        }
    }

    @Test
    public void terminatesTheSessionOfTheCurrentRequest() throws Exception {
        String id = sessionManager.getAccountContext("alice", "alice-secret").getSsoTokenId();
        // The request is put where getCurrentSsoId and terminateCurrentSsoId look for it. It is
        // removed in finally, so later tests on the same thread don't see it.
        WebUtils.HTTP_SERVLET_REQUEST.set(ContainerObjects.requestWithCookie("localhost", id));
        try {
            assertEquals(id, sessionManager.getCurrentSsoId());
            sessionManager.terminateCurrentSsoId();
        } finally {
            WebUtils.HTTP_SERVLET_REQUEST.remove();
        }
        assertEquals(SsoSessionStatus.terminated, sessionManager.getStatus(id));
    }

    @Test
    public void keepsTheSystemAccountSignedOn() throws Exception {
        SsoToken system = sessionManager.getSystemAccountContext();
        assertEquals("uid=amldapuser,ou=people,dc=openam,dc=example", system.getName());
        // A second call gives the same token id, so the system account's session is reused while
        // it stays active.
        assertEquals(system.getSsoTokenId(), sessionManager.getSystemAccountContext().getSsoTokenId());

        // when the refresh fails, a new system account session is created
        fixture.standIn.getOpenAmServices().destroySession(system.getSsoTokenId());
        SsoToken renewed = sessionManager.getSystemAccountContext();
        assertNotEquals(system.getSsoTokenId(), renewed.getSsoTokenId());
        // The old session only has to be no longer active. Any status other than active passes.
        assertFalse(SsoSessionStatus.active == sessionManager.getStatus(system.getSsoTokenId()));
    }
}
