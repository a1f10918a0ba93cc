/*
 * Runs the RegistryManager operations against one server started by RegistryFixture, with a
 * WebServer type registered once in @BeforeClass. The server is shared by every test, so each test
 * names its resources with its own prefix and queries them by wildcard. RegistryServices reads the
 * server's state directly, which lets the tests check effects that the client API does not return.
 * The resources created test by test stay on the server, which is why the wide queries check with
 * contains instead of equality.
 */
package com.jaltatia.ems.mgmt.smgr.client.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResource;
import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResourceImpl;
import com.jaltatia.ems.mgmt.standin.RegistryServices;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegistryManagerTest {

    /**
     * Server-side view used to check stored message files, service types and menu items.
     */
    private static RegistryServices registry;
    private static RegistryManager registryManager;

    @BeforeClass
    public static void registerTheWebServerType() throws Exception {
        registry = RegistryFixture.start().getRegistryServices();
        registryManager = RegistryFixture.signedOn("alice", "alice-secret");
        // The defaults are port 443, host ${localHost} (replaced by the client FQDN) and location
        // "unknown"; no service type XML is passed for this schema.
        registryManager.registerNewSchema("name=Web server", null, schema("WebServer", "Monitoring",
                "<metadata><name>port</name><default-value>443</default-value></metadata>"
                        + "<metadata><name>host</name><default-value>${localHost}</default-value></metadata>"
                        + "<metadata><name>location</name><default-value>unknown</default-value></metadata>"));
    }

    /**
     * The last segment of the i18nUrl is the type name, which becomes the message file name
     * "<type>.properties".
     */
    private static String schema(String type, String service, String metadata) {
        return "<elementTypes><elementType><typeName>" + type + "</typeName><i18nUrl>https://localhost/msg/" + type
                + "</i18nUrl><supportedServices><service>" + service + "</service></supportedServices><propertyMetadataBag>"
                + metadata + "</propertyMetadataBag></elementType></elementTypes>";
    }

    /**
     * Builds properties text; the colon in the URL is escaped as Properties syntax requires, and
     * "more" is appended as further lines, so "location=Denver" adds one property.
     */
    private static String webServer(String name, String more) {
        return "friendlyName=" + name + "\nelementType=WebServer\nreleaseNumber=1.0\ndescription=" + name
                + " server\nmanagementUrl=https\\://" + name + ".example.com/\n" + more;
    }

    /**
     * Sorting makes the assertions independent of the order in which the server returns resources.
     */
    private static List<String> names(Collection<? extends ManagedResource> resources) {
        List<String> names = new ArrayList<String>();
        for (ManagedResource resource : resources) {
            names.add(resource.getFriendlyName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void createsResourcesWithTheTypesDefaults() throws Exception {
        // Non-ASCII letters, a comma, an ampersand and a percent sign check that the value
        // survives the trip unchanged.
        ManagedResource fromText = registryManager.createManagedResource(webServer("create-text", "location=Zürich, R&D 100%"));
        assertNotNull(fromText.getId());
        assertEquals("443", fromText.getProperty("port"));
        // The ${localHost} default is replaced by security.client.fqdn, which RegistryFixture set.
        assertEquals("client.example.com", fromText.getProperty("host"));
        assertEquals("Zürich, R&D 100%", fromText.getProperty("location"));
        assertEquals(Arrays.asList("Monitoring"), fromText.getSupportedServices());

        Properties properties = new Properties();
        // This text has no location line, so the type default "unknown" applies.
        properties.load(new java.io.StringReader(webServer("create-properties", "")));
        assertEquals("unknown", registryManager.createManagedResource(properties).getProperty("location"));

        Map<String, String> given = new HashMap<String, String>();
        given.put("friendlyName", "create-object");
        // The object and list forms use release 2.0 and give only a friendly name, so every other
        // property comes from the type defaults.
        registryManager.createManagedResource(new ManagedResourceImpl("2.0", "WebServer", given));
        registryManager.createManagedResource(Arrays.<ManagedResource>asList(new ManagedResourceImpl("2.0", "WebServer",
                Collections.singletonMap("friendlyName", "create-list"))));
        List<ManagedResource> fromXml = registryManager.createManagedResources("<elements><element>"
                + "<property><name>friendlyName</name><value>create-xml</value></property>"
                + "<property><name>elementType</name><value>WebServer</value></property>"
                + "<property><name>releaseNumber</name><value>3.0</value></property></element></elements>");

        assertEquals("3.0", fromXml.get(0).getReleaseNum());
        // The object created from a map also receives the type default port.
        assertEquals("443", registryManager.getManagedResourcesByName("create-object").iterator().next().getProperty("port"));
        // The wildcard matches all five resources created in this test and no others, since every
        // other test uses a different prefix.
        assertEquals(Arrays.asList("create-list", "create-object", "create-properties", "create-text", "create-xml"),
                names(registryManager.getManagedResourcesByName("create-*")));
    }

    @Test
    public void queriesResources() throws Exception {
        ManagedResource denver = registryManager.createManagedResource(webServer("query-denver", "location=Denver"));
        registryManager.createManagedResource(webServer("query-boston", "location=Boston"));

        assertEquals("query-denver", registryManager.getManagedResourceById(denver.getId()).getFriendlyName());
        // An id that does not exist yields null, not an exception.
        assertNull(registryManager.getManagedResourceById("999999"));
        assertTrue(names(registryManager.getManagedResourcesByType("WebServer")).containsAll(Arrays.asList("query-boston", "query-denver")));
        assertTrue(names(registryManager.getManagedResourcesByServiceType("Monitoring")).contains("query-boston"));
        // A service type no resource supports gives an empty collection.
        assertTrue(registryManager.getManagedResourcesByServiceType("Billing").isEmpty());
        assertTrue(names(registryManager.getManagedResourcesByProperty("location", "Denver")).contains("query-denver"));
        assertEquals(Arrays.asList("query-boston", "query-denver"), names(registryManager.getManagedResourcesByName("query-*")));
        // A name without a wildcard matches that one resource only.
        assertEquals(Arrays.asList("query-boston"), names(registryManager.getManagedResourcesByName("query-boston")));
        assertTrue(names(registryManager.getAllManagedResources()).containsAll(Arrays.asList("query-boston", "query-denver")));
    }

    @Test
    public void updatesResources() throws Exception {
        ManagedResource resource = registryManager.createManagedResource(webServer("update", "location=Denver"));
        String id = resource.getId();

        // With an id line, the text update returns the stored resource carrying the new location.
        assertEquals("Boston", registryManager.updateManagedResource(webServer("update", "location=Boston\nid=" + id)).getProperty("location"));
        try {
            // The same text without an id is refused before any resource is changed.
            registryManager.updateManagedResource(webServer("update", "location=Boston"));
            fail("no id");
        } catch (RegistryException e) {
            assertEquals("Resource ID not found.", e.getMessage());
        }

        // The XML update identifies the resource by its id property and renames it.
        List<ManagedResource> updated = registryManager.updateManagedResources("<elements><element>"
                + "<property><name>id</name><value>" + id + "</value></property>"
                + "<property><name>friendlyName</name><value>update-xml</value></property>"
                + "<property><name>elementType</name><value>WebServer</value></property>"
                + "<property><name>releaseNumber</name><value>4.0</value></property></element></elements>");
        assertEquals("update-xml", updated.get(0).getFriendlyName());

        // The field form replaces the property map as well; the stored location becomes "Paris".
        ManagedResource fromFields = registryManager.updateManagedResource(id, "WebServer", "5.0", "update-fields", "by fields",
                new URL("https://update.example.com/"), Collections.singletonMap("location", "Paris"));
        assertEquals("5.0", fromFields.getReleaseNum());
        assertEquals("Paris", registryManager.getManagedResourceById(id).getProperty("location"));
    }

    @Test
    public void deletesResources() throws Exception {
        String one = registryManager.createManagedResource(webServer("delete-one", "")).getId();
        String two = registryManager.createManagedResource(webServer("delete-two", "")).getId();
        String three = registryManager.createManagedResource(webServer("delete-three", "")).getId();

        registryManager.deleteManagedResourceById(one);
        assertNull(registryManager.getManagedResourceById(one));
        // Deleting a list returns the ids joined by commas, in the order given.
        assertEquals(two + "," + three, registryManager.deleteManagedResourceById(Arrays.asList(two, three)));
        assertTrue(registryManager.getManagedResourcesByName("delete-*").isEmpty());
        try {
            // An empty id list is refused with a RegistryException.
            registryManager.deleteManagedResourceById(new ArrayList<String>());
            fail("empty list");
        } catch (RegistryException e) {
            assertEquals("Resource ID list is empty.", e.getMessage());
        }
    }

    @Test
    public void registersANewSchemaWhoseDefaultsLaterCreatesGet() throws Exception {
        // Registers the Routing service type together with the Router schema and its messages.
        registryManager.registerNewSchema("name=Router", "<serviceType><name>Routing</name></serviceType>",
                schema("Router", "Routing", "<metadata><name>ports</name><default-value>48</default-value></metadata>"));

        // The message text is stored under the file name taken from the schema's i18nUrl.
        assertEquals("name=Router", registry.getMessageFile("Router.properties"));
        assertNotNull(registry.getServiceType("Routing"));
        ManagedResource router = registryManager.createManagedResource(
                "friendlyName=router1\nelementType=Router\nreleaseNumber=1.0\ndescription=core router");
        // A resource created after the schema is registered receives its default "ports" value.
        assertEquals("48", router.getProperty("ports"));
        // router1 is the only resource that supports Routing.
        assertEquals(Arrays.asList("router1"), names(registryManager.getManagedResourcesByServiceType("Routing")));
    }

    @Test
    public void registersAndDeregistersNavigationMenuItems() throws Exception {
        registryManager.registerNavigationMenuItem("<navigationMenuItem><id>reports</id><label>Reports</label></navigationMenuItem>");
        assertTrue(registry.getNavigationMenuItem("reports").contains("<label>Reports</label>"));

        // Deregistration is by the item's id, not by the XML that registered it.
        registryManager.deregisterNavigationMenuItem("reports");
        assertNull(registry.getNavigationMenuItem("reports"));
    }
}
