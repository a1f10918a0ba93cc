/*
 * Issues and clears the single sign-on cookie on the request's host and its parent domains.
 * getPossibleCookieDomains drops the leftmost label, one at a time, until isTopLevelDomain judges
 * the rest to be a top-level domain; that test is backed by the fixed list in
 * isRegisteredTopDomain. addSsoCookiesToResponse writes one secure, root-path cookie per candidate
 * domain, and expireAllSsoCookies writes matching empty, zero-age cookies to remove them.
 * getSsoCookie reads a named cookie back from a request.
 */
package com.jaltatia.ems.mgmt.quantum;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SsoUtils {

    private static final String DNS_DELIMITER = ".";

    public void addSsoCookiesToResponse(SsoToken token, HttpServletRequest request,
            HttpServletResponse response) {
        String tokenId = token.getSsoTokenId();
        String cookieName = System.getProperty("com.iplanet.am.cookie.name");
        String serverName = request.getServerName();
        List<String> cookieDomains = getPossibleCookieDomains(serverName);
        for (String domain : cookieDomains) {
            response.addCookie(createNewCookie(cookieName, tokenId, domain));
        }
    }

    public Cookie createNewCookie(String cookieName, String cookieValue, String domain) {
        Cookie cookie = new Cookie(cookieName, cookieValue);
        cookie.setDomain(domain);
        // Root path and secure flag are shared with the expiry cookies, so deletion matches the
        // stored cookie; secure cookies are only sent back by browsers over HTTPS.
        cookie.setPath("/");
        cookie.setSecure(true);
        return cookie;
    }

    public List<String> getPossibleCookieDomains(String serverFqdn) {
        ArrayList<String> domainNames = new ArrayList<String>();
        String subDomain = serverFqdn;
        //If the domain name ends with a ., remove it.
        if (serverFqdn.endsWith("."))
            subDomain = serverFqdn.substring(0, serverFqdn.lastIndexOf(DNS_DELIMITER));
        while (!isTopLevelDomain(subDomain)) {
            domainNames.add(subDomain);
            subDomain = subDomain.substring(subDomain.indexOf(DNS_DELIMITER) + 1);
        }
        // A single-label host such as localhost adds nothing in the loop, so the argument itself
        // is returned as the only domain.
        if (domainNames.size() == 0) {
            domainNames.add(serverFqdn);
        }
        return domainNames;
    }

    /**
     * True for one label (or a null split result), or for exactly two labels whose last has at
     * most two characters and whose first is in isRegisteredTopDomain's list, as in gov.uk; three
     * or more labels are never top-level.
     */
    public boolean isTopLevelDomain(String subDomain) {
        boolean isTopLevelDomain;
        Validate.notNull(subDomain);
        Validate.isTrue(!subDomain.startsWith(DNS_DELIMITER), "domain name cannot start with .");
        isTopLevelDomain = false;
        String[] domainComponents = StringUtils.split(subDomain, DNS_DELIMITER);
        if ((domainComponents != null) && (domainComponents.length > 1)) {
            final int maxNumCharCountryTld = 2;
            final int maxNumComponentsInTld = 2;
            if (domainComponents.length > maxNumComponentsInTld)
                isTopLevelDomain = false;
            else {
                int lastComponentLength = domainComponents[domainComponents.length - 1].length();
                String firstComponent = domainComponents[0];
                isTopLevelDomain = lastComponentLength <= maxNumCharCountryTld && isRegisteredTopDomain(firstComponent);
            }
        } else {
            isTopLevelDomain = true;
        }
        return isTopLevelDomain;
    }

    /**
     * The lookup is exact and case-sensitive, so "GOV" or "co" is not found and co.uk does not
     * count as top-level.
     */
    public boolean isRegisteredTopDomain(String subDomain) {
        Validate.notNull(subDomain);
        String topleveldomains[] =
                new String[] {"biz", "com", "info", "name", "net", "org", "pro", "aero", "asia", "cat", "coop", "edu", "gov", "int",
                        "jobs", "mil", "mobi", "museum", "tel", "travel", "arpa", "nato", "example", "invalid", "localhost", "test",
                        "bitnet", "csnet", "local", "root", "uucp", "onion", "exit"}; //Internet reserved and special top domains
        List<String> topLevelDomainList = new ArrayList<String>();
        Collections.addAll(topLevelDomainList, topleveldomains);
        return topLevelDomainList.contains(subDomain);
    }

    public void expireAllSsoCookies(HttpServletRequest request, HttpServletResponse response) {
        String ssoCookieName = System.getProperty("com.iplanet.am.cookie.name");
        String serverName = request.getServerName();
        expireAllSsoCookies(response, ssoCookieName, serverName, ssoCookieName);
        expireAllSsoCookies(response, "iPlanetDirectoryPro", serverName, ssoCookieName);
    }

    /**
     * Each candidate domain gets two expiry cookies, one with and one without a leading dot, so a
     * cookie stored under either form is deleted.
     */
    private void expireAllSsoCookies(HttpServletResponse response, String ssoCookieName, String serverName, String serverFqdn) {
        List<String> cookieDomains = getPossibleCookieDomains(serverName);
        for (String domain : cookieDomains) {
            Cookie cookie = createExpiryCookie(ssoCookieName, domain);
            response.addCookie(cookie);
            cookie = createExpiryCookie(ssoCookieName, DNS_DELIMITER + domain);
            response.addCookie(cookie);
        }
        response.addCookie(createExpiryCookie(ssoCookieName, serverFqdn));
    }

    /**
     * An empty value with max age zero makes the browser delete a stored cookie with the same
     * name, domain and path.
     */
    private Cookie createExpiryCookie(String ssoCookieName, String domain) {
        Cookie cookie = createNewCookie(ssoCookieName, "", domain);
        cookie.setMaxAge(0);
        return cookie;
    }

    /**
     * Returns the first cookie whose name matches, or null when the request has no cookies or none
     * matches.
     */
    public Cookie getSsoCookie(HttpServletRequest request, String ssoCookieName) {
        Cookie ssoCookie = null;
        Cookie[] cookies = request.getCookies();
        if (null != cookies) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(ssoCookieName)) {
                    ssoCookie = cookie;
                    break;
                }
            }
        }
        return ssoCookie;
    }
}
