/*
 * Part of the stand-in security server (stubs/): the OpenAM services that the OpenAM client SDK
 * calls (naming, authentication, sessions, policy) in their PLL XML form, and the site list.
 * Sessions live in memory; their idle and maximum times are counted for real.
 */
package com.jaltatia.ems.mgmt.standin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the OpenAM client SDK's PLL requests from in-memory state: a Login opens a handle that
 * SubmitRequirements turns into a session when StandInData accepts the user, and session and
 * policy requests look that session up by the part of its id before the extension. Unlike OpenAM,
 * every login offers the same name and password callbacks whatever the module, the session service
 * handles only GetSession and DestroySession, and the session fields beyond user, type and times
 * are fixed.
 */
public class OpenAmServices {

    /**
     * Session id extension: the base64 of writeUTF("SI") writeUTF("01") (server id 01), in the
     * cookie-safe spelling (* for @ and #, . for =) so the id passes as a cookie value.
     */
    private static final String SESSION_ID_EXTENSION = "*AAJTSQACMDE.*";

    private final StandInData data;
    private final String serverUrl;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger handles = new AtomicInteger();
    /** authentication handle -> module instance ("" for the default login) */
    private final Map<String, String> logins = new ConcurrentHashMap<String, String>();
    /** opaque part of the session id -> session */
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    OpenAmServices(StandInData data, String baseUrl) {
        this.data = data;
        this.serverUrl = baseUrl + SecurityServerStandIn.CONTEXT;
    }

    /** @return the answer to a request under the context, or null for an unknown path */
    String answer(String path, String method, String body, String cookies) {
        if (path.equals("/namingservice") && method.equals("GET")) {
            return "OpenSSO";
        }
        if (path.equals("/serverinstancemanager/servers/")) {
            StringBuilder servers = new StringBuilder("<servers>");
            servers.append("<server><serverUrl>").append(serverUrl).append("</serverUrl><serverId>01</serverId></server>");
            if (!data.getBackupSite().isEmpty()) {
                servers.append("<server><serverUrl>").append(serverUrl.replace("localhost", data.getBackupSite()))
                        .append("</serverUrl><serverId>02</serverId></server>");
            }
            return servers.append("</servers>").toString();
        }
        String svcid = attribute(body, "RequestSet", "svcid");
        String payload = requestPayload(body);
        String reply;
        if (path.equals("/namingservice")) {
            reply = naming(payload);
        } else if (path.equals("/authservice")) {
            reply = auth(payload);
        } else if (path.equals("/sessionservice")) {
            reply = session(payload);
        } else if (path.equals("/policyservice")) {
            reply = policy(payload);
        } else {
            return null;
        }
        return "<ResponseSet vers=\"1.0\" svcid=\"" + svcid + "\" reqid=\"" + attribute(body, "RequestSet", "reqid")
                + "\"><Response><![CDATA[" + reply + "]]></Response></ResponseSet>";
    }

    /** Ends a session as if it were destroyed on the server. */
    public void destroySession(String sessionId) {
        Session session = sessions.get(opaque(sessionId));
        if (null != session) {
            session.destroyed = true;
        }
    }

    private String naming(String payload) {
        return "<NamingResponse vers=\"3.0\" reqid=\"" + attribute(payload, "NamingRequest", "reqid") + "\"><GetNamingProfile>"
                + namingAttribute("iplanet-am-naming-session-url", "%protocol://%host:%port%uri/sessionservice")
                + namingAttribute("iplanet-am-naming-auth-url", "%protocol://%host:%port%uri/authservice")
                + namingAttribute("iplanet-am-naming-policy-url", "%protocol://%host:%port%uri/policyservice")
                + namingAttribute("iplanet-am-platform-server-list", serverUrl)
                + namingAttribute("01", serverUrl)
                + "</GetNamingProfile></NamingResponse>";
    }

    private static String namingAttribute(String name, String value) {
        return "<Attribute name=\"" + name + "\" value=\"" + value + "\"></Attribute>";
    }

    private String auth(String payload) {
        String handle = attribute(payload, "Request", "authIdentifier");
        String response;
        if (payload.contains("<Login")) {
            handle = "H" + handles.incrementAndGet();
            logins.put(handle, text(payload, "IndexName", ""));
            response = "<Callbacks length=\"2\"><NameCallback><Prompt>User Name:</Prompt></NameCallback>"
                    + "<PasswordCallback echoPassword=\"false\"><Prompt>Password:</Prompt></PasswordCallback></Callbacks>";
        } else if (payload.contains("<SubmitRequirements") && null != logins.get(handle)) {
            String module = logins.remove(handle);
            String user = unescape(text(text(payload, "NameCallback", ""), "Value", ""));
            String password = unescape(text(text(payload, "PasswordCallback", ""), "Value", ""));
            boolean application = module.equals("Application");
            if (data.isValidLogin(user, password) && (!application || user.equals(data.getApplicationUser()))) {
                String id = "AQIC" + hex(20) + SESSION_ID_EXTENSION;
                sessions.put(opaque(id), new Session(user, application ? "application" : "user"));
                response = "<LoginStatus status=\"success\" ssoToken=\"" + id + "\"></LoginStatus>";
            } else {
                response = "<LoginStatus status=\"failed\"></LoginStatus><Exception message=\"Authentication Failed!!\""
                        + " errorCode=\"107\" templateName=\"login_failed_template.jsp\"></Exception>";
            }
        } else {
            response = "<Exception message=\"Unknown authentication request\" errorCode=\"100\"></Exception>";
        }
        return "<AuthContext version=\"1.0\"><Response authIdentifier=\"" + handle + "\">" + response + "</Response></AuthContext>";
    }

    private String session(String payload) {
        Matcher operation = Pattern.compile("<SessionRequest[^>]*>\\s*<(\\w+)").matcher(payload);
        String name = operation.find() ? operation.group(1) : "GetSession";
        String result;
        if (name.equals("GetSession")) {
            Session session = validSession(text(payload, "SessionID", ""));
            if (null == session) {
                result = "<Exception>Invalid session ID.</Exception>";
            } else {
                if ("true".equals(attribute(payload, "GetSession", "reset"))) {
                    session.lastAccess = System.currentTimeMillis();
                }
                result = session.toXml();
            }
        } else if (name.equals("DestroySession")) {
            destroySession(text(payload, "DestroySessionID", ""));
            result = "<OK></OK>";
        } else {
            result = "<Exception>Not supported by the stand-in: " + name + "</Exception>";
        }
        return "<SessionResponse vers=\"1.0\" reqid=\"" + attribute(payload, "SessionRequest", "reqid") + "\"><" + name + ">"
                + result + "</" + name + "></SessionResponse>";
    }

    private String policy(String payload) {
        String result;
        Session user = validSession(attribute(payload, "GetResourceResults", "userSSOToken"));
        String service = attribute(payload, "GetResourceResults", "serviceName");
        String resource = attribute(payload, "GetResourceResults", "resourceName");
        Map<String, Set<String>> decisions = null == user ? null : data.getDecisions(service, resource, user.user);
        if (null == user) {
            result = "<Exception>Invalid user session</Exception>";
        } else if (null == decisions) {
            result = "<Exception>No such service: " + service + "</Exception>";
        } else {
            StringBuilder actions = new StringBuilder();
            for (Map.Entry<String, Set<String>> decision : decisions.entrySet()) {
                actions.append("<ActionDecision><AttributeValuePair><Attribute name=\"").append(decision.getKey()).append("\"/>");
                for (String value : decision.getValue()) {
                    actions.append("<Value>").append(value).append("</Value>");
                }
                // Advices are always left empty, while OpenAM can return advices that a policy
                // condition calls for.
                actions.append("</AttributeValuePair><Advices/></ActionDecision>");
            }
            result = "<ResourceResult name=\"" + resource + "\"><PolicyDecision>" + actions + "</PolicyDecision></ResourceResult>";
        }
        return "<PolicyService version=\"1.0\"><PolicyResponse requestId=\"" + attribute(payload, "PolicyRequest", "requestId")
                + "\">" + result + "</PolicyResponse></PolicyService>";
    }

    private Session validSession(String sessionId) {
        Session session = null == sessionId ? null : sessions.get(opaque(sessionId));
        return null != session && session.isValid() ? session : null;
    }

    /** The part of a session id before its extension, the same in the plain and the cookie-safe spelling. */
    private static String opaque(String sessionId) {
        return sessionId.trim().split("[@*]")[0];
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** The service XML inside the PLL envelope's Request element, as CDATA or as escaped text. */
    private static String requestPayload(String body) {
        int start = body.indexOf("<Request>");
        int end = body.lastIndexOf("</Request>");
        String payload = start < 0 || end < start ? "" : body.substring(start + 9, end).trim();
        if (payload.startsWith("<![CDATA[")) {
            return payload.substring(9, payload.lastIndexOf("]]>"));
        }
        return unescape(payload);
    }

    private static String text(String xml, String element, String missing) {
        Matcher matcher = Pattern.compile("<" + element + "(\\s[^>]*)?>(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(2).trim() : missing;
    }

    private static String attribute(String xml, String element, String name) {
        Matcher matcher = Pattern.compile("<" + element + "\\s[^>]*?\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private class Session {
        private final String user;
        private final String type;
        private final long created = System.currentTimeMillis();
        private volatile long lastAccess = created;
        private volatile boolean destroyed;

        Session(String user, String type) {
            this.user = user;
            this.type = type;
        }

        boolean isValid() {
            long now = System.currentTimeMillis();
            return !destroyed && now - created < data.getMaxSeconds() * 1000 && now - lastAccess < data.getIdleSeconds() * 1000;
        }

        String toXml() {
            long now = System.currentTimeMillis();
            String principal = data.getPrincipalName(user);
            // Here cdomain, AuthType, AuthLevel 0, Host and HostName are fixed, where OpenAM takes
            // them from the realm, the login and the client. maxtime and maxidle are minutes
            // rounded up, so 61 seconds gives (61+59)/60 = 2.
            return "<Session stype=\"" + type + "\" cid=\"" + principal + "\" cdomain=\"dc=openam,dc=example\""
                    + " maxtime=\"" + (data.getMaxSeconds() + 59) / 60 + "\" maxidle=\"" + (data.getIdleSeconds() + 59) / 60
                    + "\" maxcaching=\"0\" timeidle=\"" + (now - lastAccess) / 1000
                    + "\" timeleft=\"" + Math.max(0, data.getMaxSeconds() - (now - created) / 1000) + "\" state=\"valid\">"
                    + "<Property name=\"Principal\" value=\"" + principal + "\"></Property>"
                    + "<Property name=\"AuthType\" value=\"DataStore\"></Property>"
                    + "<Property name=\"AuthLevel\" value=\"0\"></Property>"
                    + "<Property name=\"Host\" value=\"127.0.0.1\"></Property>"
                    + "<Property name=\"HostName\" value=\"localhost\"></Property></Session>";
        }
    }
}
