/*
 * Part of the stand-in security server (stubs/): the management server's registry web services.
 * It keeps, in memory, managed resources (with ids it assigns), resource types with their default
 * properties, i18n message files, service types and navigation menu items, and answers in the XML
 * the registry client parses. Each request carries userName and password, checked against the
 * stand-in data; a failure is answered with an operationFailure element.
 */
package com.jaltatia.ems.mgmt.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RegistryServices {

    static final String PATH = "/ws/registry/";

    private final StandInData data;
    private final AtomicInteger ids = new AtomicInteger();
    /** id -> properties of the resource */
    private final Map<String, Map<String, String>> resources = new ConcurrentHashMap<String, Map<String, String>>();
    /** type name -> schema XML, as saved, and as visible after the schema cache is refreshed */
    private final Map<String, String> savedTypes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final Map<String, String> messageFiles = new ConcurrentHashMap<String, String>();
    private final Map<String, String> serviceTypes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> navigationMenuItems = new ConcurrentHashMap<String, String>();

    RegistryServices(StandInData data) {
        this.data = data;
    }

    String answer(String service, Map<String, String> form) {
        if (!data.isValidLogin(form.get("userName"), form.get("password"))) {
            return failure("Invalid user name or password.");
        }
        try {
            if (service.equals("elements")) {
                return elements(form);
            } else if (service.equals("elementtypes")) {
                return elementTypes(form);
            } else if (service.equals("schemastatus") && "true".equals(form.get("refreshCache"))) {
                types.putAll(savedTypes);
                return "<operationSuccess>Schema cache refreshed.</operationSuccess>";
            } else if (service.equals("messages")) {
                messageFiles.put(form.get("messagePropertiesFileName"), form.get("messageProperties"));
                return "<operationSuccess>Messages saved.</operationSuccess>";
            } else if (service.equals("servicetypes")) {
                serviceTypes.put(text(parse(form.get("serviceType")).getDocumentElement(), "name"), form.get("serviceType"));
                return "<operationSuccess>Service type saved.</operationSuccess>";
            } else if (service.equals("navigation")) {
                return navigation(form);
            }
            return null;
        } catch (IllegalArgumentException e) {
            return failure(e.getMessage());
        }
    }

    public String getMessageFile(String fileName) {
        return messageFiles.get(fileName);
    }

    public String getServiceType(String name) {
        return serviceTypes.get(name);
    }

    public String getNavigationMenuItem(String id) {
        return navigationMenuItems.get(id);
    }

    private String elements(Map<String, String> form) {
        String action = form.get("action");
        if ("add".equals(action)) {
            List<Map<String, String>> saved = new ArrayList<Map<String, String>>();
            for (Map<String, String> resource : readResources(form.get("element"), "true".equals(form.get("xmlInput")))) {
                saved.add(save(resource));
            }
            return toXml(saved);
        }
        if ("delete".equals(action)) {
            for (String id : form.get("elementId").split(",")) {
                if (!resources.containsKey(id)) {
                    throw new IllegalArgumentException("No resource with id " + id);
                }
            }
            for (String id : form.get("elementId").split(",")) {
                resources.remove(id);
            }
            return form.get("elementId");
        }
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> resource : resources.values()) {
            if (matches(form.get("elementId"), resource.get("id")) && matches(form.get("elementType"), resource.get("elementType"))
                    && (null == form.get("serviceType") || supportedServices(resource).contains(form.get("serviceType")))
                    && (null == form.get("propertyName") || matches(form.get("propertyValue"), resource.get(form.get("propertyName"))))) {
                found.add(resource);
            }
        }
        return toXml(found);
    }

    private String elementTypes(Map<String, String> form) {
        String type = form.get("elementType");
        if ("save".equals(form.get("action"))) {
            savedTypes.put(text(parse(type).getDocumentElement(), "typeName"), type);
            return "<operationSuccess>Resource type saved.</operationSuccess>";
        }
        if (!types.containsKey(type)) {
            throw new IllegalArgumentException("Unknown resource type: " + type);
        }
        return types.get(type);
    }

    private String navigation(Map<String, String> form) {
        if ("add".equals(form.get("action"))) {
            String item = form.get("navigationMenuItem");
            navigationMenuItems.put(text(parse(item).getDocumentElement(), "id"), item);
            return "<operationSuccess>Navigation menu item registered.</operationSuccess>";
        }
        if (null == navigationMenuItems.remove(form.get("navigationMenuItemId"))) {
            throw new IllegalArgumentException("No navigation menu item with id " + form.get("navigationMenuItemId"));
        }
        return "<operationSuccess>Navigation menu item deregistered.</operationSuccess>";
    }

    /** Stores a new resource under a new id, or replaces the one its id names. */
    private Map<String, String> save(Map<String, String> resource) {
        String id = resource.get("id");
        if (null == id || id.isEmpty()) {
            id = String.valueOf(ids.incrementAndGet());
            resource.put("id", id);
        } else if (!resources.containsKey(id)) {
            throw new IllegalArgumentException("No resource with id " + id);
        }
        if (!types.containsKey(String.valueOf(resource.get("elementType")))) {
            throw new IllegalArgumentException("Unknown resource type: " + resource.get("elementType"));
        }
        if (null == resource.get("friendlyName") || null == resource.get("releaseNumber")) {
            throw new IllegalArgumentException("A resource needs friendlyName and releaseNumber.");
        }
        resources.put(id, resource);
        return resource;
    }

    private List<Map<String, String>> readResources(String element, boolean xmlInput) {
        List<Map<String, String>> read = new ArrayList<Map<String, String>>();
        if (!xmlInput) {
            Properties properties = new Properties();
            try {
                properties.load(new ByteArrayInputStream(element.getBytes("ISO-8859-1")));
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            Map<String, String> resource = new LinkedHashMap<String, String>();
            for (String name : properties.stringPropertyNames()) {
                resource.put(name, properties.getProperty(name));
            }
            read.add(resource);
            return read;
        }
        NodeList elements = parse(element).getElementsByTagName("element");
        for (int i = 0; i < elements.getLength(); i++) {
            Map<String, String> resource = new LinkedHashMap<String, String>();
            NodeList properties = ((Element) elements.item(i)).getElementsByTagName("property");
            for (int j = 0; j < properties.getLength(); j++) {
                resource.put(text((Element) properties.item(j), "name"), text((Element) properties.item(j), "value"));
            }
            read.add(resource);
        }
        return read;
    }

    /** The services that the resource's type lists under supportedServices/service. */
    private List<String> supportedServices(Map<String, String> resource) {
        List<String> services = new ArrayList<String>();
        String type = types.get(String.valueOf(resource.get("elementType")));
        if (null != type) {
            NodeList names = parse(type).getElementsByTagName("service");
            for (int i = 0; i < names.getLength(); i++) {
                services.add(names.item(i).getTextContent().trim());
            }
        }
        return services;
    }

    private static boolean matches(String pattern, String value) {
        if (null == pattern) {
            return true;
        }
        if (pattern.endsWith("*")) {
            return null != value && value.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return pattern.equals(value);
    }

    private String toXml(List<Map<String, String>> found) {
        StringBuilder xml = new StringBuilder("<elements>");
        for (Map<String, String> resource : found) {
            String name = resource.get("friendlyName");
            String description = resource.get("description");
            String url = resource.get("managementUrl");
            xml.append("<element>").append(element("name", name))
                    .append(element("description", null == description || description.isEmpty() ? name : description))
                    .append(element("id", resource.get("id"))).append(element("type", resource.get("elementType")))
                    .append(element("release", resource.get("releaseNumber")))
                    .append(element("managementUrl", null == url || url.isEmpty() ? "https://" + name + "/" : url)).append("<properties>");
            for (Map.Entry<String, String> property : resource.entrySet()) {
                xml.append(element("propetyName", property.getKey())).append(element("propetyValue", property.getValue()));
            }
            xml.append("</properties><services>");
            for (String service : supportedServices(resource)) {
                xml.append("<service>").append(element("name", service)).append("</service>");
            }
            xml.append("</services></element>");
        }
        return xml.append("</elements>").toString();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static String failure(String message) {
        return "<operationFailure>" + message + "</operationFailure>";
    }

    private static String text(Element parent, String child) {
        NodeList nodes = parent.getElementsByTagName(child);
        if (0 == nodes.getLength()) {
            throw new IllegalArgumentException("Missing element " + child);
        }
        return nodes.item(0).getTextContent().trim();
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(String.valueOf(xml))));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid XML: " + e.getMessage());
        }
    }
}
