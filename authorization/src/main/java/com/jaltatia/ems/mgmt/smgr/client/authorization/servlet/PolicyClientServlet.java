/*
 * Renders an HTML diagnostic page of policy decisions for the servicename and resource request
 * parameters. init obtains a SessionManager from ProviderFactory. Each request resolves the
 * caller's SsoToken from the request, and only when one is found does it run the queries, joining
 * the two parameters into a "service/resource" id. It prints the decisions fetched with that
 * explicit token, the decisions fetched again through the current-context overload, and then the
 * allowed permissions. When requirements is given, it also prints the all-granted and any-granted
 * checks. POST is handled exactly like GET. Any exception stops further queries and is printed,
 * escaped, into the page, whose closing tags are still written.
 */
package com.jaltatia.ems.mgmt.smgr.client.authorization.servlet;

import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManager;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.ProviderFactory;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PolicyClientServlet extends HttpServlet {

    private static final long serialVersionUID = -4283213749514210394L;

    private SessionManager sessionManager;
    /**
     * Filled lazily by getAuthorizationManager, never in init.
     */
    private AuthorizationManager authorizationManager;

    /**
     * Written at the start of every response, before the token lookup, so even a request without a
     * token gets the header and the closing tags.
     */
    String HTML_HEADER =
        "<!DOCTYPE html PUBLIC \"-//w3c//dtd html 4.0 transitional//en\"><html><head></head><body>"
            + "<table><tr><td><h3>Policy Decisions</h3></td></tr></table>";

    @Override
    public void init() throws ServletException {
        super.init();
        // doGet relies on this field, so requests need init to have run; it is fetched once per
        // servlet instance.
        sessionManager = ProviderFactory.getInstance().getProvider(SessionManager.class);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String servicename = req.getParameter("servicename");
        String resource = req.getParameter("resource");
        String requirements = req.getParameter("requirements");

        res.setContentType("text/html");
        PrintWriter out = res.getWriter();
        out.println(HTML_HEADER);

        try {
            SsoToken token = sessionManager.getAccountContextFromRequest(req);
            // A null token produces a page with only the header and footer and no error text.
            if (token != null) {

                out.println("SERVICE NAME: " + escapeHtml(servicename) + "<br>");
                out.println("RESOURCE: " + escapeHtml(resource) + "<br>");

                // Reads the principal from the current-context holder rather than from token; if
                // that holder is empty, the resulting exception is caught below and printed in
                // place of the remaining output.
                out.println("Current SSO Context: " + SessionManager.CURRENT_SSO_TOKEN.get().getPrincipal());
                out.println("<br>");
                out.println("</h5><br>");

                out.println("---------- Policy Decisions from User's SSO Context ----------");
                out.println("<br>");
                Map<String, Set<String>> userDecisions =
                        getAuthorizationManager().getDecisions(token, servicename + "/" + resource);

                displayDecisions(userDecisions, out);
                out.println("<br>");

                out.println("---------- Policy Decisions from Current SSO Context ----------");
                out.println("<br>");
                Map<String, Set<String>> currentDecisions =
                        getAuthorizationManager().getDecisions(servicename + "/" + resource);

                displayDecisions(currentDecisions, out);
                out.println("<br>");

                out.println("---------- Allowed Permissions ----------");
                out.println("<br>");

                List<String> allowedPermissions =
                        getAuthorizationManager().getAllowedPermissions(servicename + "/" + resource);
                
                displayAllowedPermissions(allowedPermissions, out);
                out.println("<br>");

                // Skipping here keeps the empty-requirement validation in the authorization
                // manager from turning into an error line on the page.
                if (StringUtils.hasText(requirements)) {
                    out.println("---------- IsAllGranted ----------");
                    out.println("<br>");

                    boolean allGranted =
                            getAuthorizationManager().isAllGranted(servicename + "/" + resource, requirements);
                    out.println("Are all requirements [" + escapeHtml(requirements) + "] granted - <b>" + allGranted + "</b>");
                    out.println("<br>");

                    out.println("---------- IsAnyGranted ----------");
                    out.println("<br>");

                    boolean anyGranted =
                            getAuthorizationManager().isAnyGranted(servicename + "/" + resource, requirements);
                    out.println("Is any requirement [" + escapeHtml(requirements) + "] granted - <b>" + anyGranted + "</b>");
                    out.println("<br>");
                }
            }
        } catch (Exception e) {
            out.println(escapeHtml(e.toString()));
        }
        out.println("</body></html>");
    }

    // Escapes request values and error messages before they are written into the HTML page
    private static String escapeHtml(String value) {
        // A null value passes through, so println prints the text "null".
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each of the five HTML-significant characters becomes an entity, so a<b&"c becomes
            // a&lt;b&amp;&quot;c; all other characters are copied unchanged.
            switch (c) {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Prints each permission followed by a line break and returns the last one printed, or "" for
     * an empty list; the callers ignore the return value.
     */
    private String displayAllowedPermissions(List<String> permissions, PrintWriter out) {
        String buffer = "";
        Iterator<String> permIter = permissions.iterator();
        while(permIter.hasNext()) {
            buffer = permIter.next();
            out.println(buffer);
            out.println("<br>");
        }
        return buffer;
    }

    /**
     * Prints one "name = values" line per action, with the values in the Set's toString form, e.g.
     * "READ = [allow]"; returns the last line, or "" for an empty map.
     */
    private String displayDecisions(Map<String, Set<String>> decisions, PrintWriter out) {
        String buffer = "";
        Iterator<String> decisionIter = decisions.keySet().iterator();
        while(decisionIter.hasNext()) {
            String perm = decisionIter.next();
            buffer = perm + " = " + decisions.get(perm);
            out.println(buffer);
            out.println("<br>");
        }
        return buffer;
    }

    private AuthorizationManager getAuthorizationManager() {
        // Looked up on first use and kept for the lifetime of the servlet instance.
        if (null == this.authorizationManager) {
            this.authorizationManager = ProviderFactory.getInstance().getProvider(AuthorizationManager.class);
        }
        return authorizationManager;
    }
}
