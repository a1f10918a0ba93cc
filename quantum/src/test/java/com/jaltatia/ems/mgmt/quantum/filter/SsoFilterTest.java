/*
 * Checks the redirect that SsoFilter sends for a request without a session. Dynamic proxies play
 * the container's filter config, request and response, each answering from a map of method names.
 * The redirect target is compared with the stored invalid-session URL plus the encoded return
 * address.
 */
package com.jaltatia.ems.mgmt.quantum.filter;

import static org.junit.Assert.assertEquals;

import com.jaltatia.ems.mgmt.quantum.SsoClientFixture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class SsoFilterTest {

    /** A container object that answers the named methods with the given values, and null to the rest. */
    private static <T> T containerObject(Class<T> type, final Map<String, Object> answers) {
        // The proxy implements just the one interface. Any method the filter calls that returns a
        // primitive needs an answer in the map, since a null answer fails unboxing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("sendRedirect")) {
                    // The redirect target is recorded in the same map under "redirect", which is
                    // not a method name, so the test can read it afterwards.
                    answers.put("redirect", args[0]);
                }
                return answers.get(method.getName());
            }
        }));
    }

    @Test
    public void theReturnAddressOfAnUnsignedRequestKeepsItsPathInfoAndParameters() throws Exception {
        SsoClientFixture fixture = SsoClientFixture.configure();
        SsoFilter filter = new SsoFilter();
        // An empty map, so every config lookup gives null.
        filter.init(containerObject(FilterConfig.class, new HashMap<String, Object>()));

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("getServerName", "localhost");
        // Servlet path and path info join into "/reports/2026". The parameters come as a map of
        // string arrays, as the servlet API gives them.
        request.put("getServletPath", "/reports");
        request.put("getPathInfo", "/2026");
        request.put("getParameterMap", Collections.singletonMap("month", new String[] {"12"}));
        Map<String, Object> response = new HashMap<String, Object>();
        // The chain is null, so the filter must not pass a request without a session down the
        // chain.
        filter.doFilter(containerObject(HttpServletRequest.class, request), containerObject(HttpServletResponse.class, response), null);

        // With the placeholder removed, the return address is appended encoded.
        // "/reports/2026?month=12" becomes "/reports/2026%3Fmonth%3D12", with "?" as %3F and "="
        // as %3D.
        String loginUrl = fixture.serverProperties.getProperty("security.server.invalid.session.url").replace("<REQUEST_URI>", "");
        assertEquals(loginUrl + "/reports/2026%3Fmonth%3D12", response.get("redirect"));
    }
}
