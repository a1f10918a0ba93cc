/*
 * Checks the static parsing helpers of RegistryUtils directly, without a server. The tests cover
 * the response and input XML formats, the per-type cache of default properties, ${...} token
 * replacement and the message file name taken from an i18nUrl. They also check that malformed
 * input is reported as RegistryException.
 */
package com.jaltatia.ems.mgmt.smgr.client.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RegistryUtilsTest {

    @Test
    public void buildsResourcesFromAResponse() throws Exception {
        // The response format carries fields as their own elements and custom properties as name
        // and value pairs under <properties>.
        List<ManagedResource> resources = RegistryUtils.buildManagedResourcesFromXmlResponse("<elements><element>"
                + "<name>em1</name><description>Element manager</description><id>7</id><type>EM</type><release>5.2</release>"
                + "<managementUrl>https://em1.example.com/</managementUrl>"
                + "<properties><propetyName>site</propetyName><propetyValue>S1</propetyValue></properties>"
                + "<services><service><name>Dial Plan</name></service><service2><name>other</name></service2></services>"
                + "</element></elements>");

        ManagedResource resource = resources.get(0);
        assertEquals("7", resource.getId());
        assertEquals("S1", resource.getProperty("site"));
        // Only <service> children count as supported services; the <service2> entry is skipped.
        assertEquals(Arrays.asList("Dial Plan"), resource.getSupportedServices());
        assertEquals("https://em1.example.com/", resource.getManagementUrl().toString());
    }

    @Test
    public void xmlInputDropsElementsWithoutReleaseOrType() throws Exception {
        // Of three elements, the second has no releaseNumber and is dropped; the first is kept
        // even though its "broken" property has no value, so two remain.
        List<ManagedResource> resources = RegistryUtils.buildManagedResourceFromXmlInput("<elements>"
                + "<element><property><name>elementType</name><value>EM</value></property>"
                + "<property><name>releaseNumber</name><value>5.2</value></property>"
                + "<property><name>id</name><value>9</value></property><property><name>broken</name></property></element>"
                + "<element><property><name>elementType</name><value>EM</value></property></element>"
                + "<element><property><name>elementType</name><value>EM</value></property>"
                + "<property><name>releaseNumber</name><value>6.0</value></property></element>"
                + "</elements>");

        assertEquals(2, resources.size());
        for (ManagedResource resource : resources) {
            // Each survivor is either the first element, with id 9, or the third, with release
            // 6.0.
            assertTrue(resource.getReleaseNum(), "9".equals(resource.getId()) || "6.0".equals(resource.getReleaseNum()));
        }
    }

    @Test
    public void cachesTheDefaultPropertiesOfAType() throws Exception {
        // Metadata without a name or without a default value is skipped, so only "port" remains.
        Map<String, String> defaults = RegistryUtils.getDefaultResourceProperties("<elementTypes><elementType>"
                + "<typeName>Gateway</typeName><propertyMetadataBag>"
                + "<metadata><name>port</name><default-value>5060</default-value></metadata>"
                + "<metadata><name></name><default-value>ignored</default-value></metadata>"
                + "<metadata><name>timeout</name></metadata>"
                + "</propertyMetadataBag></elementType></elementTypes>");

        assertEquals(Collections.singletonMap("port", "5060"), defaults);
        // The same map instance is cached under the type name.
        assertSame(defaults, RegistryUtils.getCachedDefaultResourceProperties("Gateway"));
        // A schema with no element types gives an empty map.
        assertTrue(RegistryUtils.getDefaultResourceProperties("<elementTypes/>").isEmpty());
    }

    @Test
    public void replacesOneKnownTokenPerValue() {
        Map<String, String> properties = new HashMap<String, String>();
        // The same known token occurs twice and is replaced at both places, giving "aaxx-xx".
        properties.put("host", "aa${ems.name}-${ems.name}");
        // An unknown token is left as written.
        properties.put("unknown", "${other}");
        // A stray closing brace before a token of unknown name changes nothing.
        properties.put("plain", "a}${x}");
        RegistryUtils.replaceOriginalValuesWithToken(properties, Collections.singletonMap("ems.name", "xx"));

        assertEquals("aaxx-xx", properties.get("host"));
        assertEquals("${other}", properties.get("unknown"));
        assertEquals("a}${x}", properties.get("plain"));
    }

    @Test
    public void namesTheI18nFileAfterTheLastPartOfTheUrl() throws Exception {
        // The file name is the last path segment of the i18nUrl plus ".properties".
        assertEquals("SipEm.properties",
                RegistryUtils.getResourceTypeI18nFileName("<elementType><i18nUrl>https://h/msg/SipEm</i18nUrl></elementType>"));
        try {
            // A missing i18nUrl is reported as a parse failure.
            RegistryUtils.getResourceTypeI18nFileName("<elementType/>");
            fail("no i18nUrl");
        } catch (RegistryException e) {
            assertTrue(e.getMessage().startsWith("Failed to parse"));
        }
    }

    @Test
    public void parseErrorsAreRegistryExceptions() {
        // Unclosed XML and a management URL that cannot be parsed both surface as
        // RegistryException rather than as XML or URL exceptions.
        for (String xml : new String[] {"<elements><element>", "<elements><element><name>n</name><description>d</description>"
                + "<id>1</id><type>t</type><release>1</release><managementUrl>not a url</managementUrl></element></elements>"}) {
            try {
                RegistryUtils.buildManagedResourcesFromXmlResponse(xml);
                fail(xml);
            } catch (RegistryException expected) {
                // refused
            }
        }
    }
}
