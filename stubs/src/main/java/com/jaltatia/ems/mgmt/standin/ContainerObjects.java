/*
 * Stand-in for the servlet container's objects (stubs/), for tests that call the client's classes
 * the way a container would: a request that carries a cookie, and an HTTP session that records
 * whether it was invalidated.
 */
package com.jaltatia.ems.mgmt.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class ContainerObjects {

    private ContainerObjects() {
    }

    public static HttpServletRequest requestWithCookie(final String name, final String value) {
        return (HttpServletRequest) Proxy.newProxyInstance(ContainerObjects.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getCookies")) {
                            return new Cookie[] {new Cookie(name, value)};
                        }
                        if (method.getName().equals("getRequestURI")) {
                            return "/test";
                        }
                        return null;
                    }
                });
    }

    public static HttpSession session(final AtomicBoolean invalidated) {
        return (HttpSession) Proxy.newProxyInstance(ContainerObjects.class.getClassLoader(),
                new Class<?>[] {HttpSession.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("invalidate")) {
                            // Unlike a container's session, a second invalidate throws no
                            // IllegalStateException.
                            invalidated.set(true);
                        } else if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        } else if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        }
                        return null;
                    }
                });
    }
}
