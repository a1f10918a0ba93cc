package com.jaltatia.ems.mgmt.smgr.client.common.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

/**
 * Default implementation of KeystoreHelper interface.
 * 
 * System properties are used to read paths and passwords for keystore and truststore.
 */
public class DefaultKeystoreHelper implements KeystoreHelper
{
    /** Path on a local file system to the keystore. */
    private String keystorePath;

    /** Keystore password. */
    private String keystorePassword;

    /** Path on a local file system to the truststore. */
    private String truststorePath;

    /** Truststore password. */
    private String truststorePassword;
    
    /** Keystore Type. */
    private String keystoreType;

    /**
     * Default ctor.
     * 
     * Sets truststore and keystore locations and passwords from system properties.
     */
    public DefaultKeystoreHelper()
    {
        this.keystorePath = System.getProperty("javax.net.ssl.keyStore");
        this.keystorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        this.truststorePath = System.getProperty("javax.net.ssl.trustStore");
        this.truststorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
        keystoreType=KeyStore.getDefaultType();
    }

    /**
     * Ctor.
     * 
     * Sets truststore and keystore locations and passwords from system properties.
     * @param keystoreType 
     */
    public DefaultKeystoreHelper(String keystoreType)
    {
        this.keystorePath = System.getProperty("javax.net.ssl.keyStore");
        this.keystorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        this.truststorePath = System.getProperty("javax.net.ssl.trustStore");
        this.truststorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
        this.keystoreType=keystoreType;
    }
    /**
     * Ctor.
     * @param keystoreType 
     * 
     * @param keystorePath
     *            path to the keystore in local file system
     * @param keystorePassword
     *            keystore password
     * @param truststorePath
     *            path to the truststore in local file system
     * @param truststorePassword
     *            truststore password
     */
    public DefaultKeystoreHelper(final String keystorePath, final String keystorePassword,
            final String truststorePath, final String truststorePassword,String keystoreType)
    {
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.truststorePath = truststorePath;
        this.truststorePassword = truststorePassword;
        this.keystoreType=keystoreType;
    }

    /** {@inheritDoc} */
    public KeyStore getKeystore() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException
    {
        KeyStore keyStore = KeyStore.getInstance(keystoreType);
        InputStream keyStoreFile = new FileInputStream(keystorePath);

        /* load keystore and me sure the streams gets closed no matter what */
        try
        {
            keyStore.load(keyStoreFile, keystorePassword.toCharArray());
        }
        finally
        {
            keyStoreFile.close();
        }

        return keyStore;
    }

    /** {@inheritDoc} */
    public KeyStore getTruststore() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException
    {
        KeyStore trustStore = KeyStore.getInstance(keystoreType);
        InputStream trustStoreFile = new FileInputStream(truststorePath);

        /* load truststore and me sure the streams gets closed no matter what */
        try
        {
            trustStore.load(trustStoreFile, truststorePassword.toCharArray());
        }
        finally
        {
            trustStoreFile.close();
        }

        return trustStore;
    }

    /** {@inheritDoc} */
    public String getKeystorePath()
    {
        return keystorePath;
    }

    /** {@inheritDoc} */
    public void setKeystorePath(final String keystorePath)
    {
        this.keystorePath = keystorePath;
    }

    /** {@inheritDoc} */
    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    /** {@inheritDoc} */
    public void setKeystorePassword(final String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    /** {@inheritDoc} */
    public String getTruststorePath()
    {
        return truststorePath;
    }

    /** {@inheritDoc} */
    public void setTruststorePath(final String truststorePath)
    {
        this.truststorePath = truststorePath;
    }

    /** {@inheritDoc} */
    public String getTruststorePassword()
    {
        return truststorePassword;
    }

    /** {@inheritDoc} */
    public void setTruststorePassword(final String truststorePassword)
    {
        this.truststorePassword = truststorePassword;
    }

    /** {@inheritDoc} */
    public SSLContext getSslContext(final String protocol)
    {
        throw new UnsupportedOperationException(
                "This method is not supported for DefaultKeystoreHelper.");
    }
}
