/*
 * Drives the Login JAAS module through a real LoginContext against a SecurityServerStandIn, after
 * the SSO client has been configured from the properties it writes. Each test builds the context
 * from the fixed CONFIGURATION rather than a login config file, supplies credentials through a
 * handler that fills the name and password callbacks by position, and inspects the resulting
 * Subject: an account principal holding the user's DN and a group named Roles. Logins by user name
 * and password, by a live SSO token id, again after a logout, and failing ones are covered.
 */
package com.jaltatia.ems.mgmt.smgr.client.jaas.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.ems.mgmt.quantum.Authenticator;
import com.jaltatia.ems.mgmt.quantum.Configurator;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;
import com.jaltatia.ems.mgmt.standin.SecurityServerStandIn;
import com.jaltatia.security.iam.JaltatiaPrincipal;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

    /** A login configuration that names the Login module, as a container's would. */
    private static final Configuration CONFIGURATION = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return new AppConfigurationEntry[] {new AppConfigurationEntry(Login.class.getName(), LoginModuleControlFlag.REQUIRED,
                    Collections.<String, Object>emptyMap())};
        }
    };

    @BeforeClass
    public static void configureClient() throws Exception {
        // A new temporary folder under the working directory each run, so no earlier client
        // configuration is picked up.
        File folder = Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "sso-client").toFile();
        SecurityServerStandIn.start(0).writeClientProperties(folder);
        // Runs after the properties are written, so the client is set up from them before any
        // login.
        Configurator.getInstance().configureSsoClient();
    }

    private static CallbackHandler credentials(final String name, final String password) {
        return new CallbackHandler() {
            // Assumes the module asks for a name callback and then a password callback, in that
            // order; any other order would fail the casts.
            @Override
            public void handle(Callback[] callbacks) {
                ((NameCallback) callbacks[0]).setName(name);
                ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
            }
        };
    }

    private static Subject login(CallbackHandler handler) throws LoginException {
        Subject subject = new Subject();
        // The name is passed, but CONFIGURATION ignores it; login fills the given Subject in
        // place, which is why that same object is returned.
        new LoginContext("security-client", subject, handler, CONFIGURATION).login();
        return subject;
    }

    private static Set<String> roles(Subject subject) {
        Set<String> roles = new HashSet<String>();
        // Roles arrive as members of a java.security.acl.Group named Roles; members of any other
        // group are left out.
        for (Group group : subject.getPrincipals(Group.class)) {
            if (group.getName().equals("Roles")) {
                for (Principal member : Collections.list(group.members())) {
                    roles.add(member.getName());
                }
            }
        }
        return roles;
    }

    private static void assertPeopleAccount(Subject subject, String user) {
        // The principal must carry the full DN, uid with ou=people and the base DN, whether the
        // login used a password or a token id.
        assertTrue(subject.getPrincipals().contains(new JaltatiaPrincipal("uid=" + user + ",ou=people,dc=openam,dc=example")));
        // A people account has exactly these two roles; the sets must be equal, not merely
        // overlap.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("PEOPLE_ACCOUNT", "authenticatedUser")), roles(subject));
    }

    @Test
    public void aLiveSsoTokenIdLogsInWithThatSessionsIdentity() throws Exception {
        // A token id is first obtained by a direct password check through the registered
        // Authenticator.
        Authenticator authenticator = (Authenticator) JmxUtils.getInstance().getBean(Authenticator.class);
        String tokenId = authenticator.validateUsernameAndPassword("bob", "bob-secret").getSsoTokenId();

        // The token id goes in as the password and the DN as the name; the module takes the
        // identity from that live session, giving the same principal and roles as a password
        // login.
        assertPeopleAccount(login(credentials("uid=bob,ou=people,dc=openam,dc=example", tokenId)), "bob");
    }

    @Test
    public void aUserNameAndPasswordLogIn() throws Exception {
        assertPeopleAccount(login(credentials("alice", "alice-secret")), "alice");
    }

    @Test
    public void logsInAgainAfterALogoutOnTheSameLoginContext() throws Exception {
        Subject subject = new Subject();
        LoginContext context = new LoginContext("security-client", subject, credentials("alice", "alice-secret"), CONFIGURATION);
        context.login();
        // logout must remove the account principals from the Subject, which the next check shows.
        context.logout();
        assertTrue(subject.getPrincipals(JaltatiaPrincipal.class).isEmpty());

        // A second login on the same context and Subject must fill it again.
        context.login();
        assertPeopleAccount(subject, "alice");
    }

    @Test
    public void theSystemAccountGetsTheSystemRole() throws Exception {
        // The system account gets SYSTEM_ACCOUNT in place of PEOPLE_ACCOUNT, alongside
        // authenticatedUser.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("SYSTEM_ACCOUNT", "authenticatedUser")),
                roles(login(credentials("amldapuser", "amldap-secret"))));
    }

    @Test
    public void wrongOrMissingCredentialsFail() throws Exception {
        try {
            login(credentials("alice", "wrong"));
            fail("wrong password");
        } catch (LoginException expected) {
            // refused
        }
        try {
            // With no handler the module fails, and the message names the missing CallbackHandler.
            login(null);
            fail("no callback handler");
        } catch (LoginException e) {
            assertTrue(e.getMessage().contains("No CallbackHandler"));
        }
        try {
            // An empty user name is refused by an argument check, and that
            // IllegalArgumentException surfaces in the LoginException's message.
            login(credentials("", "alice-secret"));
            fail("empty user name");
        } catch (LoginException e) {
            assertTrue(e.getMessage().contains("IllegalArgumentException: Exception during login"));
        }
    }
}
