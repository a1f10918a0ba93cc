package com.jaltatia.ems.mgmt.smgr.client.registry;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResource;
import com.jaltatia.ems.mgmt.smgr.client.datastructure.ManagedResourceImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/** Registry manager utils consists of admin functions to process and parse
 * various formats of resource properties.
 */

public class RegistryUtils {

    /**
     * This is a static, unsynchronized HashMap shared by every caller. Entries are only ever added
     * here and are never removed.
     */
    private static Map<String, Map<String, String>> defaultResourceProperties 
    = new HashMap<String, Map<String, String>>();

    /** Parses the given XML text with external entities and external DTDs disabled. */
    private static Document parseXml(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // These features are set before read, so entities and DTDs referenced by the input are
            // not fetched while it is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // The SAXException is wrapped so that callers see only DocumentException, which the
            // public methods turn into RegistryException.
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(text));
    }

    
    /** Gets metadata about default properties for a resource type from the element 
     * type XML definition document.
     * 
     * @param elementTypeXml the element type XML definition document.
     * @return Map of property name and default properties.
     */
    public static Map<String, String> getDefaultResourceProperties(String elementTypeXml) throws RegistryException {

        Validate.notEmpty(elementTypeXml);
        
        Map<String, String> result = new HashMap<String, String>();
        
        try {
            Document doc = parseXml(elementTypeXml);
            Node elementTypeNameNode = doc.selectSingleNode("//elementTypes/elementType/typeName");
            // When there is no typeName, the result is an empty map and nothing is cached.
            if (null != elementTypeNameNode) {
                String elementTypeName = elementTypeNameNode.getText();
                
                Node propertyMetadataBagNode =
                    doc.selectSingleNode("//elementTypes/elementType/propertyMetadataBag");
                // If typeName is present but propertyMetadataBag is missing, this throws a
                // NullPointerException instead of a RegistryException.
                List<Node> metadataNodes = propertyMetadataBagNode.selectNodes("metadata");
                parsePropertyMetadataNodes(result, metadataNodes);
                // The cache is keyed by typeName and holds the same map instance that is returned.
                // Parsing the same type again replaces the cached entry.
                defaultResourceProperties.put(elementTypeName, result);
            }
            
            return result;

        } catch (DocumentException e) {
            throw new RegistryException(e);
        }
    }

    private static void parsePropertyMetadataNodes(Map<String, String> result, List<Node> metadataNodes) {
        for (Node metadataNode : metadataNodes) {
            Node nameNode = metadataNode.selectSingleNode("name");
            Node valueNode = metadataNode.selectSingleNode("default-value");
            // A metadata entry needs both a name and a default-value child, or getText on the
            // missing name throws. An entry whose name is blank or that has no default value is
            // skipped.
            if (StringUtils.hasText(nameNode.getText())
                    && null != valueNode) {
                result.put(nameNode.getText(), valueNode.getText());
            }
        }
    }

    
    /** Constructs managed resource from registry manager XML service response.
     * 
     * The format of the XML response is as follows.
     * <elements>
     * <element> <site> SMGR-33124 </site>
     * <type>SIP Element Manager</type> <release> 5.2 </release> <tlsEncryption>
     * true </tlsEncryption>
     * <connectionTimeout>
     * 300 </connectionTimeout>
     * <managementUrl> <![CDATA[...]]>
     * </managementUrl>
     * 
     * <name> SMGR-34134 </name> <description> Testing </description>
     * 
     * <persist> true </persist>
     * <properties>
     * <propetyName> ECID </propetyName>
     * <propetyValue> 121212 </propetyValue>
     * 
     * <propetyName> managementUrl </propetyName>
     * <propetyValue> <![CDATA[...]]>
     * </propetyValue>
     * 
     * <propetyName> site </propetyName>
     * <propetyValue> SMGR-33124 </propetyValue>
     * </properties>
     * 
     * <dialPlanProvisioning> true </dialPlanProvisioning>
     * <userProvisioning>
     * true </userProvisioning>
     * 
     * <sipEntityProvisioning> true </sipEntityProvisioning> <services>
     * <service2> <name>Dial Plan: Dial Plan Provisioning</name>
     * <description> Dial Plan: Dial Plan Provisioning </description>
     * <apath>/services/applications/DialPlanService</apath> <serviceProvider>
     * Dial Plan Provisioning Provider-SMGR-33124 </serviceProvider>
     * 
     * <status> success </status> </service2>
     * 
     * <service> <name>User Administration</name> <description> User
     * Administration </description>
     * <app-path>/services/applications/UserService</app-path>
     * <endpoint-address> <![CDATA[...]]>
     * </endpoint-address> <status> success </status> </service>
     * 
     * <service> <name> SIP Entity Provisioning</name>
     * <description> SIP Entity Provisioning</description>
     * <app-path>/services/applications/SIPEntityService</app-path>
     * <endpoint-address> <![CDATA[...]]>
     * </endpoint-address> <status> success</status> </service> </services>
     * </element> </elements>
     */
    public static List<ManagedResource> buildManagedResourcesFromXmlResponse(String response)
    throws RegistryException {
        
        List<ManagedResource> managedResources = new ArrayList<ManagedResource>();
        Document doc;
        try {
            doc = parseXml(response);
            List<Node> elementNodes = doc.selectNodes("//elements/element");
            for (Node elementNode : elementNodes) {
                // getNodeValue throws a NullPointerException when the child is absent. That means
                // name, description, id, type and release are all required in each element.
                String friendlyName = getNodeValue(elementNode, "name");
                String description = getNodeValue(elementNode, "description");
                String id = getNodeValue(elementNode, "id"); // elementId
                String type = getNodeValue(elementNode, "type");
                String release = getNodeValue(elementNode, "release");
                String managementUrlString = getNodeValue(elementNode, "managementUrl");
                // managementUrl is required. A missing or blank value ends the whole parse with a
                // RegistryException, not just this element.
                URL managementUrl = new URL(managementUrlString);

                Map<String, String> resourceProperties = getResourceProperties(elementNode);
                List<String> supportedService = getSupportedServices(elementNode);

                ManagedResource managedResource = new ManagedResourceImpl(
                        friendlyName, id, description, release, type,
                        managementUrl, resourceProperties, supportedService);

                managedResources.add(managedResource);
            }
            
        } catch (DocumentException e) {
            throw new RegistryException(e);
        } catch (MalformedURLException e) {
            throw new RegistryException(e);
        }
        
        return managedResources;
    }

    private static List<String> getSupportedServices(Node elementNode) {
        List<String> supportedService = new ArrayList<String>();
        Node servicesNode = elementNode.selectSingleNode("services");
        List<Node> serviceNodes = servicesNode.selectNodes("service");
        for (Node serviceNode : serviceNodes) {
            // Only service children count here; other tags such as service2 are ignored. Each
            // service must have a name child.
            supportedService.add(serviceNode.selectSingleNode("name").getText());
        }
        return supportedService;
    }


    private static Map<String, String> getResourceProperties(Node elementNode) {
        Map<String, String> resourceProperties = new HashMap<String, String>();
        Node propertiesNode = elementNode.selectSingleNode("properties");
        List<Node> propertyNameNodes = propertiesNode.selectNodes("propetyName");
        List<Node> propertyValueNodes = propertiesNode.selectNodes("propetyValue");
        // Names and values are paired by their position. If the two counts differ, no property is
        // taken at all and an empty map is returned. Element names are matched exactly as spelled
        // here.
        if (propertyNameNodes.size() == propertyValueNodes.size()) {
            for (int i = 0; i < propertyNameNodes.size(); i++) {
                resourceProperties.put(propertyNameNodes.get(i).getText(),
                        propertyValueNodes.get(i).getText());
            }
        }

        return resourceProperties;
    }

    private static String getNodeValue(Node elementNode, String nodeName) {
        return elementNode.selectSingleNode(nodeName).getText();
    }
    
    
    

    /** Builds a list of managed resources from complete xml string.
     * 
     * The format of the string is as follows.
     * <?xml version="1.0"?><elements>
     * <element>
     * <property>
     * <name>tls.private.key.password</name>
     * <value>...</value>
     * </property>
     * <property>
     * <name>ems.name</name>
     * <value>testTT-var</value>
     * </property>
     * <property>
     * <name>elementType</name>
     * <value>SMGR Element Manager</value>
     * </property>
     * <property>
     * <name>tls.security</name>
     * <value>true</value>
     * </property>
     * <property>
     * <name>timeout</name>
     * <value>300</value>
     * </property>
     * <property>
     * <name>ems_id</name>
     * <value>121212-var</value>
     * </property>
     * <property>
     * <name>releaseNumber</name>
     * <value>5.2</value>
     * </property>
     * </element>
     * </elements>
     */
    public static List<ManagedResource> buildManagedResourceFromXmlInput(String resourceXmlString)
    throws RegistryException {

        Validate.notEmpty(resourceXmlString, "Resource string null or empty.");

        // Collecting into a set removes duplicate resources according to ManagedResourceImpl's
        // equals. The order of the returned list is not the document order.
        Set<ManagedResource> managedResources = new HashSet<ManagedResource>();
        Document doc;

        try {
            doc = parseXml(resourceXmlString);
            
            List<Node> elementNodes = doc.selectNodes("//elements/element");
            
            if (null != elementNodes && !elementNodes.isEmpty()) {
                
                for (Node elementNode : elementNodes) {
                    Map<String, String> propertiesMap = new HashMap<String, String>();
                    List<Node> propertyNodes = elementNode.selectNodes("property");
                    parseManagedResourceProperties(propertiesMap, propertyNodes);
                    // creating managed resource either for single element node
                    // or if there are multiple element node for each managed resource
                    // node 
                    createManagedResource(managedResources, propertiesMap);
                }
            }
            

        } catch (DocumentException e) {
            throw new RegistryException(e);
        }

        return new ArrayList<ManagedResource>(managedResources);
    }

    private static void createManagedResource(
            Set<ManagedResource> managedResources,
            Map<String, String> propertiesMap) {
        // An element is kept only when both releaseNumber and elementType have text. Other
        // elements are dropped without any error.
        if (StringUtils.hasText(propertiesMap.get("releaseNumber"))
                    && StringUtils.hasText(propertiesMap.get("elementType"))) {

                ManagedResource managedResource = 
                    new ManagedResourceImpl(propertiesMap.get("releaseNumber"),
                        propertiesMap.get("elementType"), propertiesMap);
                managedResources.add(managedResource);
        }
    }


    private static void parseManagedResourceProperties(
            Map<String, String> propertiesMap,
            List<Node> propertyNodes) {
        //    <property>
        //    <name>tls.private.key.password</name>
        //    <value>...</value>
        //  </property>
        for (Node propertyNode : propertyNodes) {
            Node name = propertyNode.selectSingleNode("name");
            Node value = propertyNode.selectSingleNode("value");
            // A property missing its name or value child is skipped. If a name repeats within one
            // element, the later value wins.
            if (null != name && null != value) {
                propertiesMap.put(name.getText(), value.getText());
            }
        }
    }


    /** Converts properties as defined by java.util.Property definition
     * into a ManagedResource bean.
     * @param managedResourceProperties java properties.
     * @return Managed resource bean
     * @throws RegistryException
     */
    public static ManagedResource buildManagedResourceFromProperties(Properties managedResourceProperties) throws RegistryException {
        Validate.notNull(managedResourceProperties, "Managed resource properties is null.");
        // Unlike the XML path, this does not check releaseNumber or elementType, so either one may
        // be null.
        return new ManagedResourceImpl(managedResourceProperties.getProperty("releaseNumber"),
                managedResourceProperties.getProperty("elementType"),
                getPropertiesAsMap(managedResourceProperties));
    }




    private static Map<String, String> getPropertiesAsMap(Properties properties) {
        Map<String, String> map = new HashMap<String, String>();
        for (Object propertyName : properties.keySet()) {
            // getProperty with each key reads the direct entries only, because keySet does not
            // include defaults that are chained to this Properties.
            map.put(propertyName.toString(), properties.getProperty(propertyName.toString()));
        }
        return map;
    }




    /** Converts java.util.Properties into string representation, i.e. the 
     * format written by Properties.store with a "Managed Resource" comment
     * header, as line separated key value pairs.
     * 
     * @param properties Properties input.
     * @return Properties as a string.
     * @throws RegistryException If there is an issue with IO
     */
    public static String getPropertiesAsString(Properties properties) throws RegistryException {
        
        Validate.notNull(properties);
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            properties.store(bos, "Managed Resource");
            // Properties.store writes ISO 8859-1 text with escapes, and it is decoded here with
            // the platform's default charset. The output starts with the comment line and a
            // timestamp line.
            return new String(bos.toByteArray());

        } catch (IOException e) {
            throw new RegistryException(e);

        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                // NO-OP
            }
        }
    }


    /** Tokens are an arbitrary map of variable names and values, which are substituted 
     * into originalProperties by name, if the existing property value is declared
     * to be that variable name. Please see examples.
     * 
     * Tokens not existing in originalProperties are ignored.
     * Variable names in originalProperties must be in the format as tokens.keySet() 
     * of ${env.variable.name}. If originalProperty does not match this pattern, its 
     * considered to be not variable thus original is kept. If variable name
     * is not present in tokens, it's ignored and original value is kept. 
     * Name and value of variable will be outside of it not included in it, 
     * thus if original is aa${env.variable.name}, while tokens contains "env.variable.name"
     * with value of xx, replaced value must be aaxx
     * 
     * 
     * ex., to substitute ${ems.name} variable in a property value,
     * make sure tokens.containsKey("ems.name").
     * 
     * @param originalProperties
     * @param tokens
     */

    public static void replaceOriginalValuesWithToken(Map<String, String> originalProperties,
            Map<String, String> tokens) {
        // Only existing keys get new values and no key is added, so calling put during this keySet
        // iteration does not change the map's structure. A null value in originalProperties would
        // throw at indexOf.
        for (String propertyName : originalProperties.keySet()) {
            String originalPropertyValue = originalProperties.get(propertyName);
            String variableName = null;
            // Only the first "${" and the first "}" in the value are looked at, so at most one
            // variable per property is substituted. With "a}${x}" the "}" comes before "${" and
            // the value is left unchanged.
            if ((-1 != originalPropertyValue.indexOf("${"))
                    && (originalPropertyValue.indexOf("${") < originalPropertyValue.indexOf("}"))) {
                variableName = originalPropertyValue.substring(
                        originalPropertyValue.indexOf("${") + 2, originalPropertyValue
                        .indexOf("}"));
            }
            if (StringUtils.hasText(variableName) && tokens.containsKey(variableName)) {
                String originalValue = originalProperties.get(propertyName);
                // Every occurrence of the same ${name} in the value is replaced, and the text
                // around it is kept. For example, "aa${ems.name}" with ems.name=xx becomes "aaxx".
                originalProperties.put(propertyName, originalValue.replace("${" + variableName
                        + "}", tokens.get(variableName)));
            }
        }
    }

    
    /** Gets from the cache default property mapping for given element type.
     * Entries once added to the cache are never removed because assumption
     * is that resource types are relatively static.
     * 
     * @param type Resource type
     * @return Null if no mapping was found. Otherwise the cached map.
     */
    public static Map<String, String> getCachedDefaultResourceProperties(String type) {
        Validate.notEmpty(type, "Resource type is null or empty.");
        return defaultResourceProperties.get(type);
    }
    
    
    /** Gets resource type internationalized file name from resource type definition 
     * with the ".properties" extension appended.
     * 
     * @param resourceTypeXml Resource type.
     * @return Internationalized file name
     * @throws RegistryException If parsing of the XML fails.
     */
    public static String getResourceTypeI18nFileName(String resourceTypeXml) throws RegistryException {

        Validate.notEmpty(resourceTypeXml, "Resource type is null or empty.");
        
        String resourceTypeI18nFileName = null;

        try {
            Document doc = parseXml(resourceTypeXml);

            Node i18nUrlNode = doc.selectSingleNode("//elementType/i18nUrl");

            if (null != i18nUrlNode) {

                String i18nUrl = i18nUrlNode.getText();

                int fileNameBeginIndex = i18nUrl.lastIndexOf("/");

                // The file name is the text after the last "/", or the whole text when there is no
                // "/". For example, ".../msg/SipEm" gives "SipEm", which is returned as
                // "SipEm.properties".
                resourceTypeI18nFileName = i18nUrl.substring(fileNameBeginIndex + 1);
            }

        } catch (DocumentException e) {
            throw new RegistryException(e);
        }

        // A missing i18nUrl node leaves the name null, so a RegistryException is thrown instead of
        // returning null.
        if (null != resourceTypeI18nFileName) {
            return resourceTypeI18nFileName + ".properties";
        } else {
            throw new RegistryException("Failed to parse messages properties file name from resource type definition.");
        }
    }
}
