/*
 * Servlet filter that turns a login request into SSO cookies and a redirect. Only a request that
 * carries the parameter named by authRequiredFlag is handled here: the filter reads the
 * credentials, checks them through the Authenticator and has SsoUtils write the cookies. It then
 * redirects without passing the request down the chain, while every other request passes through
 * untouched. Setup is lazy, running from init or the first request once the
 * security.server.initialized system property is true; until then every request fails. Subclasses
 * can hook in before authentication and replace the post-authentication redirect.
 */
package com.jaltatia.ems.mgmt.quantum.filter;

import com.jaltatia.ems.mgmt.quantum.AuthenticationException;
import com.jaltatia.ems.mgmt.quantum.Authenticator;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.quantum.SsoUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.ServerProperties;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AuthenticationFilter implements Filter {

    private String authFailUrl;
    private String authSuccessUrl;
    private String authRequiredFlag;
    private Authenticator authenticator;
    private SsoUtils ssoUtils;
    /**
     * Volatile and written only after the other fields are set, so a thread that reads true also
     * sees the configured fields.
     */
    private volatile boolean isInitialized = false;
    private Logger LOGGER = Logger.getLogger(AuthenticationFilter.class);

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        // The initialization check repeats on every request, so the filter starts working as soon
        // as the system property turns true.
        if (!doInitialization()) {
            throw new IllegalStateException("Security Server is not initialized.");
        }

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Only the presence of the flag parameter matters; its value is ignored.
        boolean doAuthentication = null != request.getParameter(authRequiredFlag);
        if (doAuthentication) {
            doAuthentication(request, response);
        } else {
            chain.doFilter(servletRequest, servletResponse);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig config) throws ServletException {
        doInitialization();
    }

    private boolean doInitialization() throws ServletException {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("security.server.initialized") && !isInitialized) {
            LOGGER.info("Initializing Authentication filter.");
            ServerProperties serverPropertiesObj = new ServerProperties();
            serverPropertiesObj.initialize();
            Properties serverProperties = serverPropertiesObj.getServerProperties();
            try {
                // A failure to obtain the Authenticator bean becomes a ServletException, and
                // isInitialized stays false so the next request tries again.
                authenticator = (Authenticator) JmxUtils.getInstance().getBean(Authenticator.class);
            } catch (Exception e) {
                throw new ServletException(e);
            }
            ssoUtils = new SsoUtils();
            authRequiredFlag =
                    System.getProperty("security.server.auth.identifier",
                            "j_security_server");
            authFailUrl = serverProperties.getProperty("security.server.auth.login_fail_url", "/");
            authSuccessUrl = serverProperties.getProperty("security.server.auth.login_success_url", "/");
            isInitialized = true;
            LOGGER.info("Authentication filter initialized successfully.");
        }
        return isInitialized;
    }

    private void doAuthentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String username = null;
        try {
            preAuthenticationProcessor(request, response);
            username = request.getParameter("username");
            String password;
            // Credentials come from username and password, or from j_username and j_password when
            // username is missing or empty.
            if (null == username || 0 == username.length()) {
                username = request.getParameter("j_username");
                password = request.getParameter("j_password");
            } else {
                password = request.getParameter("password");
            }
            // If these checks throw IllegalArgumentException, the catch below treats it as a
            // failed login.
            Validate.notEmpty(username);
            Validate.notNull(password);
            LOGGER.info("Authenticating user: " + username);
            SsoToken token = authenticator.validateUsernameAndPassword(username, password);
            LOGGER.info("User: " + username + " authenticated successfully.");
            ssoUtils.addSsoCookiesToResponse(token, request, response);
            LOGGER.info("SSO cookies added in response for user: " + username);
            postAuthenticationProcessor(request, response, token);
        } catch (AuthenticationException | IllegalArgumentException e) {
            LOGGER.info("Failed to authenticate user: " + username);
            redirectToAuthFailedUrl(response);
        }
    }

    protected void preAuthenticationProcessor(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {

    }

    /**
     * By default this logs the principal and token ID and redirects to the success URL; an
     * override must produce the response itself.
     */
    protected void postAuthenticationProcessor(HttpServletRequest request, HttpServletResponse response, SsoToken token)
            throws IOException, AuthenticationException {
        LOGGER.info("Executing postAuthenticationProcessor for user: " + token.getPrincipal().getName() + " with token ID: "
                + token.getSsoTokenId());
        redirectToSuccessUrl(request, response);
    }

    private void redirectToSuccessUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String redirectUrl = authSuccessUrl;
        String gotoUrl = request.getParameter("goto");
        if (StringUtils.hasText(gotoUrl) && gotoUrl.startsWith("/")) {
            redirectUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + gotoUrl;
        } else if (!StringUtils.hasText(redirectUrl)) {
            redirectUrl = request.getRequestURL().toString();
        }
        response.sendRedirect(redirectUrl);
    }

    private void redirectToAuthFailedUrl(HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.sendRedirect(authFailUrl);
    }
}
