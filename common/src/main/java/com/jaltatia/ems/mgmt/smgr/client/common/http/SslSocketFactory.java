package com.jaltatia.ems.mgmt.smgr.client.common.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory used by HTTP client implementation.
 */
public class SslSocketFactory extends SSLSocketFactory
{
    /** SSL Socket creator. */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Keystore helper used to obtain access to the keystore and truststore.
     */
    private KeystoreHelper keystoreHelper;

    /**
     * Ctor.
     * 
     * Creates default SSL socket factory.
     */
    public SslSocketFactory()
    {
        super();

        /*
         * default implementation of keystore helper provides access to keystore and truststore
         * using system properties
         */
        this.keystoreHelper = KeystoreHelperProvider.getKeystoreHelper();

        sslSocketFactory = getDefaultSslSocketFactory();
    }
    
    /**
     * Ctor.
     * 
     * Creates default SSL socket factory.
     */
    public SslSocketFactory(KeystoreHelper keystoreHelper)
    {
        super();

        if (null == keystoreHelper)
        {
            /*
             * default implementation of keystore helper provides access to keystore and truststore
             * using system properties
             */
            this.keystoreHelper = KeystoreHelperProvider.getKeystoreHelper();
        }
        else
        {
            this.keystoreHelper = keystoreHelper;
        }

        sslSocketFactory = getDefaultSslSocketFactory();
    }

    /**
     * Gets SSL socket factory.
     * 
     * @return SSL socket factory
     */
    public SSLSocketFactory getFactory()
    {
        return sslSocketFactory;
    }

    /**
     * Gets default SSL socket factory.
     *       
     * @return default SSL socket factory
     */
    private SSLSocketFactory getDefaultSslSocketFactory()
    {
        SSLContext sslContext = null;
        try
        {
        	/*
        	 * first try and use keystore helper SSL context factory
        	 */
            sslContext = keystoreHelper.getSslContext("SSL");
        }
        catch (UnsupportedOperationException e)
        {
        	/*
        	 * if this is not supported, fallback to the default one
        	 */
        }
        
        /*
         * fall back to the default SSL Context implementation if none is supported by keystore helper
         */
        if(null == sslContext)
        {
            try
            {
                sslContext = SSLContext.getInstance("SSL");

                /* build common objects required for the SSL object */
                X509KeyManager[] keyManagers = new X509KeyManager[]
                    {getKeyManager()};
                X509TrustManager[] trustManagers = new X509TrustManager[]
                    {getTrustManager()};

                /* init SSL context */
                sslContext.init(keyManagers, trustManagers, new SecureRandom());
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        
        /* create SSL socket factory */
        return sslContext.getSocketFactory();
    }

    /**
     * Gets X509 trust manager.
     *      
     * @return X509 trust manager
     * @throws NoSuchAlgorithmException 
     * @throws KeyStoreException 
     * @throws CertificateException 
     * @throws IOException
     */
    private X509TrustManager getTrustManager() throws NoSuchAlgorithmException, KeyStoreException,
            CertificateException, IOException
    {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        trustManagerFactory.init(keystoreHelper.getTruststore());

        TrustManager[] managers = trustManagerFactory.getTrustManagers();

        return (X509TrustManager)managers[0];
    }

    /**
     * Gets X509 key manager.
     *      
     * @return X509 key manager
     * @throws UnrecoverableKeyException 
     * @throws KeyStoreException 
     * @throws NoSuchAlgorithmException 
     * @throws CertificateException 
     * @throws IOException
     */
    private X509KeyManager getKeyManager() throws UnrecoverableKeyException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keystoreHelper.getKeystore(), keystoreHelper.getKeystorePassword().toCharArray());

        KeyManager[] managers = kmf.getKeyManagers();

        return (X509KeyManager)managers[0];
    }

    /**
     * Gets default cipher suites.
     * 
     * @return default cipher suites
     */
    public String[] getDefaultCipherSuites()
    {
        if (null != sslSocketFactory)
        {
            return sslSocketFactory.getDefaultCipherSuites();
        }
        return null;
    }

    /**
     * Gets supported cipher suites.
     * 
     * @return supported cipher suites
     */
    public String[] getSupportedCipherSuites()
    {
        if (null != sslSocketFactory)
        {
            return sslSocketFactory.getSupportedCipherSuites();
        }
        return null;
    }

    /**
     * Create socket from host and port.
     * 
     * @param host Destination host name or address
     * @param port Destination port number
     * @return Created socket
     * @throws IOException 
     * @throws UnknownHostException 
     */
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException
    {
        if (null != sslSocketFactory)
        {
            return sslSocketFactory.createSocket(host, port);
        }
        return null;
    }

    /**
     * Create socket from host, port, localHost and localPort.
     * 
     * @param host Destination host name or address
     * @param port Destination port number
     * @param localHost Local host name or address
     * @param localPort Local port number
     * @return Created socket
     * @throws IOException 
     * @throws UnknownHostException 
     */
    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException, UnknownHostException
    {
        if (null != sslSocketFactory)
        {
            return sslSocketFactory.createSocket(host, port, localHost, localPort);
        }
        return null;
    }

    /**
     * Create socket from host and port.
     * 
     * @param host Destination host name or address
     * @param port Destination port number
     * @return Created socket
     * @throws IOException 
     */
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        if (null != sslSocketFactory)
        {
            return sslSocketFactory.createSocket(host, port);
        }
        return null;
    }

    /**
     * Create socket from address, port, localAddress and localPort.
     * 
     * @param address Destination address
     * @param port Destination port number
     * @param localAddress Local address
     * @param localPort Local port number
     * @return Created socket
     * @throws IOException 
     */
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException
    {
        if (null != sslSocketFactory)
        {
            return sslSocketFactory.createSocket(address, port, localAddress, localPort);
        }
        return null;
    }

    /**
     * Create socket layered over an existing socket.
     * 
     * @param socket Socket to use for layered sockets
     * @param host Destination host name or address
     * @param port Destination port number
     * @param autoClose Indicate whether a call to close() will close the underlying socket
     * @return Created socket
     * @throws IOException 
     */
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException
    {
        if (null != sslSocketFactory)
        {
            return sslSocketFactory.createSocket(socket, host, port, autoClose);
        }
        return null;
    }
}
