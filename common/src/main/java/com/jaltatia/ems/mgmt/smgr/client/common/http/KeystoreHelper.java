package com.jaltatia.ems.mgmt.smgr.client.common.http;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

/**
 * Interface used to provide keystores both on server and client side.
 * 
 */
public interface KeystoreHelper
{
    /**
     * Gets local keystore.
     * 
     * @return local keystore
     * @throws KeyStoreException
     *             when error occurs when initializing keystore object
     * @throws NoSuchAlgorithmException
     *             when error occurs when initializing keystore object
     * @throws CertificateException
     *             when certificate is invalid
     * @throws IOException
     *             when keystore cannot be read
     */
    KeyStore getKeystore() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException;

    /**
     * Gets local truststore.
     * 
     * @return local truststore
     * @throws KeyStoreException
     *             when error occurs when initializing truststore object
     * @throws NoSuchAlgorithmException
     *             when error occurs when initializing truststore object
     * @throws CertificateException
     *             when certificate is invalid
     * @throws IOException
     *             when truststore cannot be read
     */
    KeyStore getTruststore() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException;

    /**
     * Gets path on a local file system to the keystore.
     * 
     * @return path on a local file system to the keystore
     */
    String getKeystorePath();

    /**
     * Sets path on a local file system to the keystore.
     * 
     * @param keystorePath
     *            path on a local file system to the keystore
     */
    void setKeystorePath(String keystorePath);

    /**
     * Gets the keystore password.
     * 
     * @return the keystore password
     */
    String getKeystorePassword();

    /**
     * Sets the keystore password.
     * 
     * @param keystorePassword
     *            the keystore password
     */
    void setKeystorePassword(String keystorePassword);

    /**
     * Gets the path on a local file system to the truststore.
     * 
     * @return the path on a local file system to the truststore
     */
    String getTruststorePath();

    /**
     * Sets path on a local file system to the truststore.
     * 
     * @param truststorePath
     *            path on a local file system to the truststore
     */
    void setTruststorePath(String truststorePath);

    /**
     * Gets truststore password.
     * 
     * @return the truststore password
     */
    String getTruststorePassword();

    /**
     * Sets truststore password.
     * 
     * @param truststorePassword
     *            the truststore password
     */
    void setTruststorePassword(String truststorePassword);

    /**
     * Returns the SSL context for this instance.
     * 
     * @param protocol protocol to use : Typical values are "SSL", "TLSv1" or "TLS". See SSLContext.getInstance(String) 
     * for details.
     * @return the SSL context for this instance.
     */
    SSLContext getSslContext(String protocol);
}
