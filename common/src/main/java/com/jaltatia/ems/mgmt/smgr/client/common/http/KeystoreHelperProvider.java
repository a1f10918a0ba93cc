package com.jaltatia.ems.mgmt.smgr.client.common.http;

import org.apache.log4j.Logger;

/**
 * Provides access to a KeystoreHelper instance. 
 * It is possible to specify different provider classes through a system property
 */
public class KeystoreHelperProvider
{
	/**
	 * Property name for KeystoreHelper Class
	 */
    private static final String PROVIDER_PROPERTY_NAME = "security.client.keystore.helper";
    
    private static final Logger LOGGER = Logger.getLogger(KeystoreHelperProvider.class);

    /**
     * Gets KeystoreHelper instance.<br>
     * 
     * <p>
     * The concrete instance of {@link com.jaltatia.ems.mgmt.smgr.client.common.http.KeystoreHelper KeystoreHelper} interface 
     * is selected as follows:<br>
     * <ol>
     * <li>if a system property "security.client.keystore.helper" has a value, it is considered to be a class name of {@link KeystoreHelper}
     *     implementation and an instance of this class is created and returned
     * <li>if a system property "security.client.keystore.helper" is absent or when it is unable to create an instance of keystore helper 
     *     with name given in system property, an instance of {@link DefaultKeystoreHelper} class is returned
     * </ol>
     * 
     * @return KeystoreHandler instance
     */
    public static  KeystoreHelper getKeystoreHelper()
    {
    	KeystoreHelper keystoreHelper = null;

        String providerClassName = System.getProperty(PROVIDER_PROPERTY_NAME);

        if(null != providerClassName)
        {
	        try
	        {
				Class<?> providerClass = Class.forName(providerClassName);
				
		        if(null != providerClass)
		        {
    				Object instance = providerClass.newInstance();
					if(instance instanceof KeystoreHelper)
					{
						keystoreHelper = (KeystoreHelper)instance;
					}
		        }   
			}
	        catch (Exception e)
			{
	        	LOGGER.error("Failed to create an instance of KeystoreHelper class: " + providerClassName, e);
			}
        }

    	if(null == keystoreHelper)
    	{
    		keystoreHelper = new DefaultKeystoreHelper();
    	}

        return keystoreHelper;
    }
}
