/*
 * Checks InitServlet in server mode. With QUANTUM_SERVER_MODE set and a properties file named by
 * security.server.properties.file, init must copy the file's entries into system properties and
 * mark the server initialized. It must also leave the SSO client unconfigured. SsoFilter then has
 * to find the signed-on user through the web agent's session manager, reached via
 * SsoAgentAccessor, and expose it to the chain as SessionManager.CURRENT_SSO_TOKEN.
 */
package com.jaltatia.ems.mgmt.quantum.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jaltatia.ems.mgmt.quantum.Configurator;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.filter.SsoFilter;
import com.jaltatia.ems.mgmt.standin.ContainerObjects;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;

public class InitServletServerModeTest {

    /** The configuration a container hands to a servlet or filter: its name and no init parameters. */
    private static <T> T config(Class<T> type) {
        // Container configuration with no init parameters: an empty enumeration for
        // getInitParameterNames and null for anything else.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getInitParameterNames") ? Collections.emptyEnumeration() : null;
            }
        }));
    }

    @Test
    public void loadsTheServerPropertiesAndLetsSsoFilterUseTheServerModeSessionManager() throws Exception {
        // Must be set before init, which picks server mode from it.
        System.setProperty("QUANTUM_SERVER_MODE", "true");
        Properties stored = new Properties();
        stored.setProperty("security.server.fqdn", "smgr.example.com");
        // The cookie name stored here is the same string later passed to
        // ContainerObjects.requestWithCookie.
        stored.setProperty("com.iplanet.am.cookie.name", "smgr.example.com");
        File file = new File("server-mode.properties").getAbsoluteFile();
        // The file is written and closed before init reads it.
        OutputStream out = new FileOutputStream(file);
        stored.store(out, null);
        out.close();
        System.setProperty("security.server.properties.file", file.getPath());

        new InitServlet().init(config(ServletConfig.class));

        assertEquals("smgr.example.com", System.getProperty("security.server.fqdn"));
        assertEquals("true", System.getProperty("security.server.initialized"));
        // In server mode the SSO client itself stays unconfigured, although the server is marked
        // initialized.
        assertFalse(Configurator.getInstance().isSsoClientInitialized());

        SsoFilter filter = new SsoFilter();
        filter.init(config(FilterConfig.class));
        // The session is signed on directly at the agent's session manager, and the token's string
        // form serves as the cookie value.
        String id = SsoAgentAccessor.getInstance().getSsoSessionManager().getAccountContext("alice", "alice-secret").getSsoToken().toString();
        // An AtomicReference serves as a holder that the anonymous chain can write to.
        final AtomicReference<String> user = new AtomicReference<String>();
        // The response is null, so the filter must not touch it for a request whose session is
        // valid.
        filter.doFilter(ContainerObjects.requestWithCookie("smgr.example.com", id), null, new FilterChain() {
            @Override
            public void doFilter(ServletRequest request, ServletResponse response) {
                // Read inside the chain, where the filter has set the current token.
                user.set(SessionManager.CURRENT_SSO_TOKEN.get().getName());
            }
        });
        assertEquals("uid=alice,ou=people,dc=openam,dc=example", user.get());
    }
}
