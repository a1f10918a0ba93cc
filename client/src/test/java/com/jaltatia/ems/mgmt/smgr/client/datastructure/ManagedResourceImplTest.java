/*
 * Tests ManagedResourceImpl against the defaults that RegistryUtils caches per resource type. The
 * given properties override those defaults, and a ${localHost} token in a default is replaced by
 * the security.client.fqdn property. toProperties writes the fields over the property map, and
 * resources that carry no id are told apart by equality and hashing.
 */
package com.jaltatia.ems.mgmt.smgr.client.datastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jaltatia.ems.mgmt.smgr.client.registry.RegistryUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ManagedResourceImplTest {

    @Test
    public void givenPropertiesOverrideTheTypesDefaultsWithTokensReplaced() throws Exception {
        // This value replaces ${localHost} in the defaults, so "${localHost}:8080" becomes
        // "client.example.com:8080".
        System.setProperty("security.client.fqdn", "client.example.com");
        // Parsing this schema caches the Probe defaults, which the three-argument constructor
        // below picks up, so this call must come first.
        RegistryUtils.getDefaultResourceProperties("<elementTypes><elementType><typeName>Probe</typeName><propertyMetadataBag>"
                + "<metadata><name>host</name><default-value>${localHost}:8080</default-value></metadata>"
                + "<metadata><name>location</name><default-value>unknown</default-value></metadata>"
                + "</propertyMetadataBag></elementType></elementTypes>");

        Map<String, String> given = new HashMap<String, String>();
        // Overrides the Probe default "unknown", while "host" keeps its default.
        given.put("location", "Denver");
        ManagedResource resource = new ManagedResourceImpl("1.0", "Probe", given);

        assertEquals("client.example.com:8080", resource.getProperty("host"));
        assertEquals("Denver", resource.getProperty("location"));
        // No friendlyName is given, yet the friendly name is expected to equal the client FQDN.
        assertEquals("client.example.com", resource.getFriendlyName());
    }

    @Test
    public void toPropertiesWritesTheFieldsOverThePropertiesAndReadsBackTheId() throws Exception {
        Map<String, String> given = new HashMap<String, String>();
        // This "id" entry is overwritten by the id field "42" when the fields are written over the
        // properties.
        given.put("id", "x");
        given.put("site", "S1");
        // A null value is left out of the Properties result, which cannot hold null values.
        given.put("note", null);
        ManagedResource resource = new ManagedResourceImpl("probe1", "42", "a probe", "2.0", "Other",
                new URL("https://probe1/"), given, Collections.singletonList("Monitoring"));

        Properties properties = resource.toProperties();
        assertEquals("42", properties.getProperty("id"));
        assertEquals("Other", properties.getProperty("elementType"));
        assertEquals("https://probe1/", properties.getProperty("managementUrl"));
        assertEquals("S1", properties.getProperty("site"));
        assertFalse(properties.containsKey("note"));
        // Round trip: the written properties build a resource again with the same id.
        assertEquals("42", RegistryUtils.buildManagedResourceFromProperties(properties).getId());
    }

    @Test
    public void resourcesWithoutIdAreHashedAndEqualOnlyThemselves() {
        ManagedResource unsaved = new ManagedResourceImpl("1.0", "Other", Collections.singletonMap("friendlyName", "probe2"));
        ManagedResource twin = new ManagedResourceImpl("1.0", "Other", Collections.singletonMap("friendlyName", "probe2"));

        // The two resources have equal content but no id, and they still count as two members of
        // the set.
        assertEquals(2, new HashSet<ManagedResource>(Arrays.asList(unsaved, twin)).size());
        // indexOf finds the resource only at its own position, 1, and does not match the twin at
        // position 0.
        assertEquals(1, Arrays.asList(twin, unsaved).indexOf(unsaved));
    }
}
