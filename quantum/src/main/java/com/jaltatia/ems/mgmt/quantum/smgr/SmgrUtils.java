/*
 * Finds, through an HTTP GET of the GR state service, which security server node has type PRIMARY
 * and returns that node's FQDN. getSsoCookieName asks the server named in the properties first
 * and, if that yields nothing, the backup server. getSsoCookieNameFromServer builds the HTTPS URL,
 * calls the service and parses only responses mentioning smgrGRNodes; parseCookieNameFromResponse
 * reads each grNode into a SecurityServer and picks the first PRIMARY one. Any error is logged and
 * becomes null, so callers get null when neither server gives a usable answer.
 */
package com.jaltatia.ems.mgmt.quantum.smgr;

import com.jaltatia.ems.mgmt.smgr.client.common.http.HttpClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmgrUtils {
    private static final String SECURITY_BACKUP_SERVER_FQDN = "security.backup.server.fqdn";
    private static final String SECURITY_SERVER_PORT = "security.server.port";
    private static final String SECURITY_SERVER_FQDN = "security.server.fqdn";
    private static final String GET_GR_STATE = "/ws/grservice/getgrstate/test";

    private static final Logger LOGGER = Logger.getLogger(SmgrUtils.class);

    /**
     * This method retrieves Session Cookie Name.
     * 
     * @param serverProperties
     *            Properties of current SMGR Node.
     * @return Session Cookie Name.
     */
    public static String getSsoCookieName(Properties serverProperties) {
        String fqdn = serverProperties.getProperty(SECURITY_SERVER_FQDN);

        String cookieName = getSsoCookieNameFromServer(serverProperties, fqdn);

        // Null covers a failed call, a response without GR nodes, and a node list with no PRIMARY
        // entry; each of these leads to the backup attempt.
        if (null == cookieName) {
            fqdn = serverProperties.getProperty(SECURITY_BACKUP_SERVER_FQDN);
            if (null != fqdn) {
                cookieName = getSsoCookieNameFromServer(serverProperties, fqdn);
            }
        }

        return cookieName;
    }

    private static String getSsoCookieNameFromServer(Properties serverProperties, String fqdn) {
        String cookieName = null;
        try {
            String serviceUrl = "https://" + fqdn + ":" + serverProperties.getProperty(SECURITY_SERVER_PORT)
                    + GET_GR_STATE;

            String response = HttpClient.getInstance().get(serviceUrl, new HashMap<String, String>(), "", "", false);

            // A body without this marker is treated as no answer, and null is returned without
            // parsing.
            if (response.contains("smgrGRNodes")) {
                cookieName = parseCookieNameFromResponse(response, fqdn);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return cookieName;
    }

    private static String parseCookieNameFromResponse(String response, String fqdn) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations so no external entities are resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new ByteArrayInputStream(response.getBytes()));
        XPath xPath = XPathFactory.newInstance().newXPath();
        String expression = "/grmessage/grnotification/smgrGRNodes/grNode";
        NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);

        List<SecurityServer> servers = new ArrayList<SecurityServer>();

        LOGGER.info("SMGR GR information received from " + fqdn + ":");
        for (int i = 0; i < nodeList.getLength(); i++) {
            SecurityServer server = new SecurityServer();

            Node node = nodeList.item(i);

            Object value = xPath.compile("./nodeFQDN").evaluate(node, XPathConstants.NODE);
            // A node missing any of its three child elements aborts the whole parse; the exception
            // reaches the caller's catch, so that server yields null even if other nodes were
            // complete.
            if (null == value) {
                throw new IllegalStateException("");
            }

            server.setFqdn(((Element) value).getTextContent());

            value = xPath.compile("./nodeType").evaluate(node, XPathConstants.NODE);
            if (null == value) {
                throw new IllegalStateException("");
            }

            server.setType(((Element) value).getTextContent());

            value = xPath.compile("./nodeState").evaluate(node, XPathConstants.NODE);
            if (null == value) {
                throw new IllegalStateException("");
            }

            server.setState(((Element) value).getTextContent());

            LOGGER.info("      " + server.toString());

            servers.add(server);
        }

        // The first PRIMARY node in document order wins, and the match ignores case, so "primary"
        // also counts.
        for (SecurityServer server : servers) {
            if ("PRIMARY".equalsIgnoreCase(server.getType())) {
                return server.getFqdn();
            }
        }

        // Reached when there is no grNode at all or none has type PRIMARY.
        return null;
    }
}
