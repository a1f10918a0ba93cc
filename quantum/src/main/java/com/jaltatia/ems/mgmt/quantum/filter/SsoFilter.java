/*
 * Servlet filter that enforces single sign-on on each request, using the SSO cookie and the
 * session state held by SessionManager. A logout parameter ends the SSO session and clears the
 * cookies. A request with the cookie has its token checked; when the session is active it
 * continues down the chain with the token in SessionManager.CURRENT_SSO_TOKEN. A request without
 * the cookie is redirected to the invalid-session URL unless its path falls under an excluded
 * context. Setup is lazy and waits for the security.server.initialized system property; until then
 * excluded paths pass and others fail.
 */
package com.jaltatia.ems.mgmt.quantum.filter;

import com.jaltatia.ems.mgmt.quantum.SecurityClientSsoException;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoSessionStatus;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.quantum.SsoUtils;
import com.jaltatia.ems.mgmt.smgr.client.abstraction.ServiceAccessor;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.ServerProperties;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.WebUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SsoFilter implements Filter {

    private String postLogoutUrl;
    private SessionManager sessionManager;
    private SsoUtils ssoUtils;
    private volatile boolean isInitialized = false;
    /**
     * Filled from the excludedContexts init parameter in init, before the server may be ready, so
     * isSsoRequired works even while the filter is uninitialized.
     */
    private List<String> excludedContextList = new ArrayList<String>();
    private Logger LOGGER = Logger.getLogger(SsoFilter.class);
    private String serverCookieName;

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
        HttpServletRequest request = (HttpServletRequest) servletRequest;

        if (!doInitialization()) {
            // Before initialization ssoUtils and sessionManager are unset, so only excluded paths,
            // which need neither, can go on.
            if (!isSsoRequired(request)) {
                chain.doFilter(servletRequest, servletResponse);
                return;
            } else {
                throw new IllegalStateException("Security Server is not initialized.");
            }
        }

        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Request and response are published in WebUtils thread-locals for code further down; the
        // finally block removes them so a pooled thread does not carry them into its next request.
        WebUtils.HTTP_SERVLET_REQUEST.set(request);
        WebUtils.HTTP_SERVLET_RESPONSE.set(response);
        try {
            String logout = request.getParameter("logout");

            // Logout is honoured even without a cookie, and the cookie is checked before the path
            // exclusion, so an excluded path carrying a cookie of an inactive session is still
            // redirected.
            if (null != logout) {
                doLogout(request, response);
            } else if (isSsoAuthenticated(request)) {
                performSso(request, response, chain);
            } else if (isSsoRequired(request)) {
                ssoUtils.expireAllSsoCookies(request, response);
                response.sendRedirect(getInvalidSessionUrl(request));
            } else {
                chain.doFilter(request, response);
            }
        } finally {
            WebUtils.HTTP_SERVLET_REQUEST.remove();
            WebUtils.HTTP_SERVLET_RESPONSE.remove();
        }
    }

    /**
     * Only the cookie's presence is checked here; whether its token is valid is decided in
     * performSso.
     */
    private boolean isSsoAuthenticated(HttpServletRequest request) {
        return null != ssoUtils.getSsoCookie(request, serverCookieName);
    }

    private void performSso(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // A token that SessionManager rejects comes back null, leaving ssoId empty and leading to
        // handleEmptySsoId.
        SsoToken ssoToken = getAccountContextFromRequest(request);
        String ssoId = "";
        if (null != ssoToken) {
            ssoId = ssoToken.getSsoTokenId();
        }
        if (StringUtils.hasText(ssoId)) {
            SsoSessionStatus status = sessionManager.getStatus(ssoId);
            switch (status) {
            case terminated:
            case timeout:
            case expired:
                handleInactiveSession(ssoId, response, request);
                break;
            case active:
                LOGGER.debug("Single Sign On performed successfully for user: " + ssoToken.getPrincipal().getName() + " with SSO Token ID: " + ssoId);
                handleActiveSession(request, response, ssoId, chain, ssoToken);
                break;
            // Any other status passes the request on without refreshing the session or setting
            // CURRENT_SSO_TOKEN.
            default:
                chain.doFilter(request, response);
                break;
            }
        } else {
            handleEmptySsoId(request, response);
        }
    }

    protected void postSingleSignOnProcessor(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
            SsoToken ssoToken) throws IOException, ServletException {
        LOGGER.debug("Executing postSingleSignOnProcessor for user: " + ssoToken.getPrincipal().getName());
        chain.doFilter(request, response);
    }

    private void handleActiveSession(HttpServletRequest request, HttpServletResponse response, String ssoId, FilterChain chain,
            SsoToken ssoToken) throws IOException, ServletException {
        // getSession(false) registers an existing HTTP session with the SSO id but never creates
        // one.
        HttpSession httpSession = request.getSession(false);
        if (null != httpSession) {
            sessionManager.registerHttpSession(ssoId, httpSession);
        }
        try {
            sessionManager.refreshSession(ssoId);
            SessionManager.CURRENT_SSO_TOKEN.set(ssoToken);
        } catch (Exception e) {
            handleInactiveSession(ssoId, response, request);
            return;
        }
        try {
            postSingleSignOnProcessor(request, response, chain, ssoToken);
        } finally {
            // Cleared after the chain returns or throws, so the token never outlives this request
            // on a reused thread.
            SessionManager.CURRENT_SSO_TOKEN.set(null);
        }
    }

    private void handleInactiveSession(String ssoId, HttpServletResponse response, HttpServletRequest request) throws IOException {
        sessionManager.terminateSession(ssoId);
        ssoUtils.expireAllSsoCookies(request, response);
        handleInactiveSession(request, response, ssoId, getInvalidSessionUrl(request));
    }

    /**
     * Hook for the final response to an inactive or unusable session, called after the cookies
     * have been expired; by default a plain redirect.
     */
    protected void handleInactiveSession(HttpServletRequest request, HttpServletResponse response, String inactiveSessionSsoId,
            String invalidSessionUrl) throws IOException {
        response.sendRedirect(invalidSessionUrl);
    }


    /**
     * With no usable id there is nothing to terminate, so only the cookies are cleared and the
     * hook receives an empty id.
     */
    private void handleEmptySsoId(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ssoUtils.expireAllSsoCookies(request, response);
        handleInactiveSession(request, response, "", getInvalidSessionUrl(request));
    }

    private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        preLogoutProcessor(request, response);
        sessionManager.terminateCurrentSsoId();
        ssoUtils.expireAllSsoCookies(request, response);
        postLogoutProcessor(request, response);
    }

    protected void postLogoutProcessor(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String redirectUrl = postLogoutUrl;
        String gotoUrl = request.getParameter("goto");
        // goto replaces the configured logout URL only when isLocalRedirect accepts it.
        if (StringUtils.hasText(gotoUrl) && isLocalRedirect(request, gotoUrl)) {
            redirectUrl = gotoUrl;
        }
        response.sendRedirect(redirectUrl);
    }

    private boolean isLocalRedirect(HttpServletRequest request, String url) {
        if (url.startsWith("/")) {
            return !url.startsWith("//") && !url.startsWith("/\\");
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null
                    && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    protected void preLogoutProcessor(HttpServletRequest request, HttpServletResponse response) {
        // Do nothing
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        String excludedContexts = filterConfig.getInitParameter("excludedContexts");
        if (StringUtils.hasText(excludedContexts)) {
            excludedContextList.addAll(StringUtils.commaDelimitedStringToCollection(excludedContexts));
        }
        doInitialization();
    }

    private boolean doInitialization() throws ServletException {
        // Runs once the system property is true; a failure getting SessionManager becomes a
        // ServletException and leaves the filter uninitialized for the next try.
        if (Boolean.getBoolean("security.server.initialized") && !isInitialized) {
            ServerProperties serverPropertiesObj = new ServerProperties();
            serverPropertiesObj.initialize();
            Properties serverProperties = serverPropertiesObj.getServerProperties();
            try {
                ServiceAccessor serviceAccessor = new ServiceAccessor();
                sessionManager = serviceAccessor.getSessionManager();
            } catch (Exception e) {
                throw new ServletException(e);
            }
            ssoUtils = new SsoUtils();
            postLogoutUrl = serverProperties.getProperty("security.server.logout.url");
            // Logout URL and cookie name come from server properties with no default, so an unset
            // key leaves the field null.
            serverCookieName = serverProperties.getProperty("com.iplanet.am.cookie.name");
            isInitialized = true;
        }
        return isInitialized;
    }

    private SsoToken getAccountContextFromRequest(HttpServletRequest request) {
        SsoToken ssoToken = null;
        try {
            ssoToken = sessionManager.getAccountContextFromRequest(request);
        } catch (SecurityClientSsoException e) {
            LOGGER.error("Failed to validate SSO token from request.", e);
        }
        return ssoToken;
    }

    protected boolean isSsoRequired(HttpServletRequest request) {
        boolean result = true;
        // An excluded context matches the start of the path within the application, up to a "/".
        String requestPath = request.getServletPath() + (null == request.getPathInfo() ? "" : request.getPathInfo()) + "/";
        // With excluded context /public, the paths /public and /public/img/a.png are excluded
        // because their paths plus "/" begin with "/public/", but /publicity is not.
        for (String excludedContext : excludedContextList) {
            if (requestPath.startsWith(excludedContext.endsWith("/") ? excludedContext : excludedContext + "/")) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Reads the template on each call and returns it unchanged when it has no <REQUEST_URI>
     * marker. Otherwise the text before the marker is followed by the servlet path, the path info
     * and the whole query string URL-encoded in one piece; text after the marker is dropped. With
     * template /login?goto=<REQUEST_URI>, servlet path /app, path info /x and parameter a=1, the
     * result is /login?goto=/app/x%3Fa%3D1.
     */
    private String getInvalidSessionUrl(HttpServletRequest request) throws UnsupportedEncodingException {

        String invalidSessionUrl = new ServerProperties().getServerProperties().getProperty("security.server.invalid.session.url");
        int requestUriIndex = invalidSessionUrl.indexOf("<REQUEST_URI>");
        if (requestUriIndex != -1) {
            StringBuffer gotoUrl = new StringBuffer();
            gotoUrl.append(invalidSessionUrl.substring(0, requestUriIndex));
            gotoUrl.append(request.getServletPath());

            Map<String, String[]> parameterMap = request.getParameterMap();

            // With no parameters, a missing path info is only logged and the URL ends at the
            // servlet path.
            if (parameterMap.isEmpty()) {
                if (request.getPathInfo() != null) {
                    gotoUrl.append(request.getPathInfo());
                } else {
                    LOGGER.error("getPathInfo is null");
                }
            } else {
                if (request.getPathInfo() != null) {
                    gotoUrl.append(request.getPathInfo());
                }
                StringBuffer queryString = new StringBuffer();

                int i = 0;
                for (String name : parameterMap.keySet()) {
                    if (i == 0) {
                        queryString.append("?");
                    } else {
                        queryString.append("&");
                    }
                    queryString.append(name + "=");
                    // Each value of a repeated parameter becomes its own pair, so a=[1,2] gives
                    // a=1&a=2; form-post body parameters are part of the parameter map and end up
                    // in the URL too.
                    queryString.append(String.join("&" + name + "=", parameterMap.get(name)));
                    i++;
                }
                gotoUrl.append(URLEncoder.encode(queryString.toString(), "UTF-8"));
            }
            return gotoUrl.toString();

        } else {
            return invalidSessionUrl;
        }
    }
}
