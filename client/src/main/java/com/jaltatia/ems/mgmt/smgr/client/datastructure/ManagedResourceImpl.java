package com.jaltatia.ems.mgmt.smgr.client.datastructure;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.WebUtils;
import com.jaltatia.ems.mgmt.smgr.client.registry.RegistryUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Default implementation of the ManagedResource interface.
 */
public class ManagedResourceImpl implements ManagedResource {

  private String friendlyName;
  private String id;
  private String description;
  private String releaseNumber;

  private String type;
  private URL managementUrl;

  private Map<String, String> properties = new HashMap<String, String>();

  private List<String> supportedServices = new ArrayList<String>();

  /**
   * A public Constructor for a new ManagedResource.
   * <p>
   * The default ManagedResouce properties cached for the resource type
   * are added to the list of ManagedResoruce properties.
   * </p>
   * 
   * <p>
   * If the caller of this constructor has specified a ManagedResource property
   * and a default ManagedResource property that have the same name, the
   * ManagedResoruce property specified by the caller will be used.
   * </p>
   * 
   * @param releaseNumber
   *          - the release number of the ManagedResouce to create
   * @param resourceType
   *          - the type of ManagedResource to create
   * @param properties
   *          - the properties of the resource. The
   *          format of the Map is as follows:
   * 
   *          <pre>
   * &lt;propertyName&gt; --&gt; &lt;propertyValue&gt;<br/>
   * </pre>
   */
  public ManagedResourceImpl(String releaseNumber, String resourceType,
      Map<String, String> properties) {
    Validate.notEmpty(releaseNumber, "Release number is null or empty.");
    Validate.notEmpty(resourceType, "Resource type is null or empty.");
    Validate.notNull(properties, "Resource properties is null.");

    this.releaseNumber = releaseNumber;
    this.type = resourceType;

    // populate the initial default properties for this resource type.
    this.populateDefaultProperties();

    // the properties passed in override the defaults.
    this.properties.putAll(properties);

    // A resource read back from its properties (see toProperties) keeps its id.
    this.id = properties.get("id");

    // Only the properties map can supply the name at this point, because friendlyName is always
    // null during this constructor. If the map has no "friendlyName" entry, the local host name is
    // used. The eight-argument constructor then overwrites this value.
    this.updateFriendlyName();
  }

  /**
   * Update the friendly name of this ManagedResource. If no friendly name is
   * supplied then attempt to get the friendly name from the managed resource
   * properties. If none are supplied, then use the local hostname.
   */
  private void updateFriendlyName() {
    if (null == this.friendlyName) {
      // The value is read twice on purpose: null means the key is absent or the default mapped it
      // to nothing, and either way the host name fallback applies.
      if (null != this.properties.get("friendlyName")) {
        this.friendlyName = this.properties.get("friendlyName").toString();
      } else {
        this.friendlyName = WebUtils.getLocalHost();
      }
    }
  }

  /**
   * A public Constructor for a new ManagedResource.
   * <p>
   * The ManagedResource properties passed into this method override the default
   * ManagedResource properties cached for the resource type.
   * </p>
   * 
   * @param friendlyName
   *          - the friendly name of this ManagedResource.
   * @param id
   *          - the unique id of this ManagedResource.
   * @param description
   *          - the description of this ManagedResource.
   * @param releaseNumber
   *          - the release number of the ManagedResouce to create
   * @param resourceType
   *          - the type of ManagedResource to create
   * @param managementURL
   *          - the management URL of this ManagedResource
   * @param properties
   *          - the properties of the resource. The
   *          format of the Map is as follows:
   * 
   *          <pre>
   * &lt;propertyName&gt; --&gt; &lt;propertyValue&gt;<br/>
   * </pre>
   * @param supportedServices
   *          - the list of supported service types supported by this Resource
   */
  public ManagedResourceImpl(String friendlyName, String id,
      String description, String releaseNumber, String resourceType,
      URL managementURL, Map<String, String> properties,
      List<String> supportedServices) {
    
    // call the partial Constructor so that defaults are captured...
    this(releaseNumber, resourceType, properties);

    // These checks run only after the delegated constructor has already merged the defaults and
    // set a fallback name. An invalid argument therefore fails after that work is done, not before
    // it.
    Validate.notEmpty(friendlyName, "Resource name is null or empty.");
    Validate.notEmpty(id, "Resource id is null or empty.");
    Validate.notEmpty(description, "Resource description is null or empty.");
    Validate.notNull(supportedServices, "Supported service type list is null.");

    this.friendlyName = friendlyName;
    this.id = id;
    this.description = description;
    this.managementUrl = managementURL;

    // The caller's list is copied into this object's own list, so later changes to the caller's
    // list are not seen here.
    this.supportedServices.addAll(supportedServices);
  }

  /**
   * Populate the default properties cached for this resource type.
   */
  private void populateDefaultProperties() {
    // The cached map is passed below to the token replacement step. Any change that step makes in
    // place may show up in the registry's cache as well.
    Map<String, String> defaultProperties = RegistryUtils
        .getCachedDefaultResourceProperties(type);

    // A type with no cached defaults leaves the map empty, and only the caller's properties apply.
    if (null != defaultProperties) {
      // populate all the default tokens that can be specified within the Default properties...
      Map<String, String> defaultTokens = getDefaultTokens();
      
      // replace the tokens within the defaults with their definitions
      // from above.
      RegistryUtils.replaceOriginalValuesWithToken(defaultProperties,
          defaultTokens);

      // put the default properties in the Map first so that any properties passed into
      // the constructor are the ones that will ultimately be used as the
      // properties for the new ManagedResource object that gets created...
      this.properties.putAll(defaultProperties);
    }
  }

  /**
   * Populate the default tokens that can be specified in the Default
   * Properties...
   * 
   * @return a Map of tokens used by the Default Properties...
   */
  private Map<String, String> getDefaultTokens() {
    // populate all the default tokens that can be specified within the Default properties...
    Map<String, String> tokens = new HashMap<String, String>();
    // These two tokens are written before the system properties. A system property named
    // "localHost" or "securityserverhost" would therefore replace them.
    tokens.put("localHost", WebUtils.getLocalHost());
    tokens.put("securityserverhost", WebUtils.getSecurityServer());

    // put all the system properties into the token list.
    Properties sysProps = System.getProperties();
    // Every system property becomes a token under its own name, so defaults can refer to any JVM
    // setting.
    for (Object key : sysProps.keySet()) {
      tokens.put(key.toString(), sysProps.getProperty(key.toString()));
    }
    
    return tokens;
  }

  /**
   * Get the id of this ManagedResource
   * 
   * @return the id of this resouce
   */
  public String getId() {
    return this.id;
  }

  /**
   * Get the description of this ManagedResource
   * 
   * @return the description of this ManagedResource
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Set the description of this ManagedResource
   * 
   * @param description
   *          - the description of the resource
   */
  public void setDescription(String description) {
    Validate.notEmpty(description, "Description is null or empty.");
    this.description = description;
  }

  /**
   * Get the name of this ManagedResource
   * 
   * @return the name of this ManagedResource
   */
  public String getFriendlyName() {
    return this.friendlyName;
  }

  /**
   * Set the name of this ManagedResource
   * 
   * @param friendlyName
   *          - the name of this managed resource
   */
  public void setFriendlyName(String friendlyName) {
    Validate.notEmpty(friendlyName, "Resource name is null or empty.");
    this.friendlyName = friendlyName;
  }

  /**
   * Get the management url for this ManagedResource
   * 
   * @return A URL for accessing this ManagedResource
   */
  public URL getManagementUrl() {
    return this.managementUrl;
  }

  /**
   * Set the management url for this ManagedResource
   * 
   * @param url
   *          A URL for accessing this ManagedResource
   */
  public void setManagementUrl(URL url) {
    Validate.notNull(url, "Management URL is null.");
    this.managementUrl = url;
  }

  /**
   * Get the Type of this ManagedResource
   * 
   * @return the type of this ManagedResource
   */
  public String getType() {
    return this.type;
  }

  /**
   * Get the Release number
   * 
   * @return the release number of this ManagedResource
   */
  public String getReleaseNum() {
    return this.releaseNumber;
  }

  /**
   * Set the Release number
   * 
   * @param releaseNum
   *          the release number of this ManagedResource
   */
  public void setReleaseNum(String releaseNum) {
    Validate.notEmpty(releaseNum, "Release number is null or empty.");
    this.releaseNumber = releaseNum;
  }

  /**
   * Returns the value of the specified resource property. If the property does
   * not exist in the resource, this will return null.
   * 
   * @param propertyName
   *          - the name of the managed resource property being returned
   * @return - the String value of the property
   */
  public String getProperty(String propertyName) {
    // An empty name is rejected even though a lookup would just return null, so callers cannot
    // mistake a bad key for a missing property.
    Validate.notEmpty(propertyName);
    return this.properties.get(propertyName);
  }

  /**
   * Sets the value of the specified resource property.
   * 
   * @param propertyName
   *          - the name of the managed resource property being set
   * @param propertyValue
   *          - the value of the maanged resource property being set
   */
  public void setProperty(String propertyName, String propertyValue) {
    Validate.notEmpty(propertyName, "Resource property name is null or empty.");
    // Null values are refused so that a null from getProperty always means the key is absent.
    Validate.notNull(propertyValue, "Value for property: " + propertyName
        + " is null.");

    this.properties.put(propertyName, propertyValue);
  }

  /**
   * Returns the properties of the ManagedResouce
   * 
   * @return the properties of the ManagedResouce
   */
  public Map<String, String> getProperties() {
    // The live map is returned, so changes made by callers bypass the checks in setProperty.
    return this.properties;
  }

  /**
   * Returns the supported services of the ManagedResouce
   * 
   * @return the sservices supported by the ManagedResouce
   */
  public List<String> getSupportedServices() {
    // The live list is returned, so callers can change the supported services directly.
    return this.supportedServices;
  }

  /**
   * Converts this ManagedResource to a java.util.Properties object so that it
   * may be persisted.
   * 
   * @return the ManagedResource properties in java.util.Properties form.
   */
  public Properties toProperties() {
    Properties properties = new Properties();
    // The field values below are written after the map, so they replace any map entries with the
    // same keys. For example, a property "id"="x" is replaced by the field id "42". The type is
    // stored under "elementType", not "type". A property with a null value is left out, because
    // Properties cannot hold null.
    for (Map.Entry<String, String> property : this.properties.entrySet()) {
      if (null != property.getValue()) {
        properties.put(property.getKey(), property.getValue());
      }
    }

    if (null != this.friendlyName) {
      properties.put("friendlyName", this.friendlyName);
    }

    if (null != this.description) {
      properties.put("description", this.description);
    }

    if (null != this.id) {
      properties.put("id", this.id);
    }

    if (null != this.releaseNumber) {
      properties.put("releaseNumber", this.releaseNumber);
    }

    if (null != this.type) {
      properties.put("elementType", this.type);
    }

    if (null != this.managementUrl) {
      properties.put("managementUrl", this.managementUrl.toString());
    }

    return properties;
  }

  /**
   * Converts this managed resource object to XML format.
   * 
   * @return - the XML representation of this Object.
   */
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();

    // Values are appended without escaping, and a null field is written as the text "null".
    buffer.append("<element>");

    buffer.append("<name>");
    buffer.append(this.friendlyName);
    buffer.append("</name>");

    buffer.append("<description>");
    buffer.append(this.description);
    buffer.append("</description>");

    buffer.append("<id>");
    buffer.append(this.getId());
    buffer.append("</id>");

    buffer.append("<type>");
    buffer.append(this.getType());
    buffer.append("</type>");

    buffer.append("<release>");
    buffer.append(this.getReleaseNum());
    buffer.append("</release>");

    buffer.append("<managementUrl>");
    buffer.append(this.getManagementUrl());
    buffer.append("</managementUrl>");

    buffer.append("<properties>");
    for (Map.Entry<String, String> entry : this.getProperties().entrySet()) {
      buffer.append("<propertyName>");
      buffer.append(entry.getKey());
      buffer.append("</propertyName>");

      buffer.append("<propertyValue>");
      buffer.append(entry.getValue());
      buffer.append("</propertyValue>");
    }
    buffer.append("</properties>");

    buffer.append("<services>");
    for (String service : this.supportedServices) {
      buffer.append("<service>");

      buffer.append("<name>");
      buffer.append(service);
      buffer.append("</name>");

      buffer.append("</service>");
    }
    buffer.append("</services>");

    buffer.append("</element>");

    return buffer.toString();
  }

  /**
   * Overridding the hash code method to return the hashcode of the id.
   * 
   * @return the hashcode of the id.
   */
  @Override
  public int hashCode() {
    // A resource built from properties without an "id" has a null id; it hashes to 0 and equals
    // only itself.
    return null == this.getId() ? 0 : this.getId().hashCode();
  }

  /**
   * Overridding the equals method so that if the id's are matched this method
   * will return true - so Resources that have the same id are concluded as
   * being equal.
   * 
   * @param o
   *          - the object to be compared.
   * @return - true if the ids are equal.
   */
  @Override
  public boolean equals(Object o) {
    boolean result = false;

    // Only ManagedResourceImpl instances can be equal, so another ManagedResource with the same id
    // is never equal to this one.
    if (null != o && o instanceof ManagedResourceImpl) {
      ManagedResourceImpl managedResource = (ManagedResourceImpl) o;

      if (this == managedResource || null != this.getId() && this.getId().equals(managedResource.getId())) {
        result = true;
      }
    }

    return result;
  }
}
