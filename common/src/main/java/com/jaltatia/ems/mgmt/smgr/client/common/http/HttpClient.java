package com.jaltatia.ems.mgmt.smgr.client.common.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP client implementation.
 * 
 * Only POST, PUT and GET request types are supported.
 */

public final class HttpClient {

	/**
	 * This is an HTTP client that is used to connect to an HTTP server to get
	 * the response. It uses POST, PUT and GET methods.
	 */
	private static HttpClient httpClient = new HttpClient();

	/**
	 * Constructor prevents instatiation.
	 */
	private HttpClient() {
	}
	
	/**
	 * Returns instance of HttpClient.
	 */
	public static HttpClient getInstance() {
		return httpClient;
	}
	
	/**
	 * Returns true if requested URL is alive within given timeout.
	 * 
	 * @param url
	 *            - URL that needs to be checked.
	 * @param timeout
	 *            - timeout value to check whether URL is alive or not.
	 * @return true if requested URL is alive within given timeout.
	 */
	public boolean isAlive(URL url, final int timeout) {
	    boolean isAlive = true;
	    HttpURLConnection connection = null;
	    try {
	        connection = getConnection(url, false, "GET");
	    } catch (Exception e) {
	        isAlive = false;
	    }

	    if (isAlive) {
	        connection.setConnectTimeout(timeout);
	        connection.setInstanceFollowRedirects(false);
	        try {
	            connection.connect();
	        } catch (IOException e) {
	            isAlive = false;
	        } finally {
	            connection.disconnect();
	        }
	    }
	    return isAlive;
	}

	/** Performs HTTP GET on given service URL with given map of parameter names and values. Returns response from the service as string.
     * @param serviceUrl URL of the service.
     * @param parameters HTTP request parameter names and values. 
     * @param username @param password HTTP BASIC authentication values.
     * @param postWithClientCertificate indicates if client should use client certificate when it connects to the server or not.
     * @return Response from the service as string.
     * @throws IOException
     */
    public String get(final String serviceUrl, final Map<String, String> parameters,
            final String username, final String password,
            boolean postWithClientCertificate) throws IOException {
        final StringBuilder queryStringBuffer = new StringBuilder();

        for (String parameterName : parameters.keySet()) {
            if (queryStringBuffer.length() > 0) {
                queryStringBuffer.append("&");
            }

            queryStringBuffer.append(encode(parameterName) + "=" + encode(parameters.get(parameterName)));
        }

        return get(serviceUrl, queryStringBuffer.toString(), username, password,
        		postWithClientCertificate);
    }

	/** Processes GET request on given service URL. Returns response from the service as string.
	 * @param serviceUrl URL of the service.
	 * @param queryString query string
	 * @param httpUserName HTTP BASIC authentication username.
	 * @param httpPassword HTTP BASIC authentication password.
	 * @param postWithClientCertificate indicates if client should use client certificate when it connects to the server or not.
	 * @return Response from the service as string.
	 * @throws IOException
	 */
	private String get(final String serviceUrl, final String queryString,
			final String httpUserName, final String httpPassword,
			boolean postWithClientCertificate) throws IOException {
		final String urlString = queryString.isEmpty() ? serviceUrl : serviceUrl
				+ "?" + queryString;
		final URL url = new URL(urlString);

		/* open connection and set various properties */
		HttpURLConnection connection = getConnection(url,
				postWithClientCertificate, "GET");

		return execute(queryString, httpUserName, httpPassword, connection);
	}

	/**
	 * Performs HTTP POST on given service URL with given map of parameter names
	 * and values. Returns response from the service as string.
	 * 
	 * @param serviceUrl
	 *            URL of the service.
	 * @param parameters
	 *            HTTP request parameter names and values.
	 * @param ssoId
	 *            Single sign on Id
	 * @return Response from the service as string.
	 * @throws IOException
	 */
    public String post(final String serviceUrl,
            final Map<String, String> parameters, final String ssoId,
            boolean postWithClientCertificate) throws IOException {

        StringBuilder queryStringBuffer = new StringBuilder();
        queryStringBuffer.append(ssoId);
        
        for (String parameterName : parameters.keySet()) {
            queryStringBuffer.append("&");
            queryStringBuffer.append(encode(parameterName) + "="
                    + encode(parameters.get(parameterName)));
        }

        return post(serviceUrl, queryStringBuffer.toString(), null, null,
        		postWithClientCertificate);
    }

    /**
     * Performs HTTP POST on given service URL with given map of parameter names and values. Returns response from the service as string.
     * @param serviceUrl URL of the service.
     * @param parameters HTTP request parameter names and values. 
     * @param username @param password HTTP BASIC authentication values.
     * @param postWithClientCertificate indicates if client should use client certificate when it connects to the server or not.
     * @return Response from the service as string.
     * @throws IOException
     */
    public String post(final String serviceUrl, final Map<String, String> parameters,
            final String username, final String password, boolean postWithClientCertificate)
            throws IOException {
        StringBuilder queryStringBuffer = new StringBuilder();
        queryStringBuffer.append("userName=" + encode(username) + "&password=" + encode(password));

        for (String parameterName : parameters.keySet()) {
            queryStringBuffer.append("&");
            queryStringBuffer.append(encode(parameterName) + "=" + encode(parameters.get(parameterName)));
        }

        return post(serviceUrl, queryStringBuffer.toString(), username, password,
        		postWithClientCertificate);
    }

	/**
	 * Performs HTTP POST on given service URL with given query string as
	 * parameters. Returns response from the service as string.
	 * 
	 * @param serviceUrl
	 *            URL of the service.
	 * @param queryString
	 *            HTTP request query string.
	 * @param httpUserName
	 *            HTTP BASIC authentication username.
	 * @param httpPassword
	 *            HTTP BASIC authentication password.
	 * @param postWithClientCertificate indicates if client should use client certificate when it connects to the server or not.
	 * @return Response from the service as string.
	 * @throws IOException
	 */
    private String post(final String serviceUrl, final String queryString,
            final String httpUserName, final String httpPassword, boolean postWithClientCertificate)
            throws IOException {
        URL url = new URL(serviceUrl);
        HttpURLConnection connection = getConnection(url, postWithClientCertificate, "POST");

        return execute(queryString, httpUserName, httpPassword, connection);
    }

	/**
	 * Performs HTTP PUT on given service URL with given map of parameter names
	 * and values. Returns response from the service as string.
	 * 
	 * @param serviceUrl
	 *            URL of the service.
	 * @param parameters
	 *            HTTP request parameter names and values.
	 * @param username
	 *            @param password HTTP BASIC authentication values.
	 * @param postWithClientCertificate indicates if client should use client certificate when it connects to the server or not.
	 * @return Response from the service as string.
	 * @throws IOException
	 */
    public String put(final String serviceUrl,
            final Map<String, String> parameters, final String username,
            final String password, boolean postWithClientCertificate) throws IOException {

        final StringBuilder queryStringBuffer = new StringBuilder();
        queryStringBuffer.append("userName=" + encode(username) + "&password=" + encode(password));

        for (String parameterName : parameters.keySet()) {
            queryStringBuffer.append("&");
            queryStringBuffer.append(encode(parameterName) + "="
                    + encode(parameters.get(parameterName)));
        }

        return put(serviceUrl, queryStringBuffer.toString(), username, password,
        		postWithClientCertificate);
    }

	/**
	 * Performs HTTP PUT on given service URL with given query string as
	 * parameters. Returns response from the service as string.
	 * 
	 * @param serviceUrl
	 *            URL of the service.
	 * @param queryString
	 *            HTTP request query string.
	 * @param httpUserName
	 *            HTTP BASIC authentication username.
	 * @param httpPassword
	 *            HTTP BASIC authentication password.
	 * @param postWithClientCertificate indicates if client should use client certificate when it connects to the server or not.
	 * @return Response from the service as string.
	 * @throws IOException
	 */
    private String put(final String serviceUrl, final String queryString,
            final String httpUserName, final String httpPassword,
            boolean postWithClientCertificate) throws IOException {
        final URL url = new URL(serviceUrl);

        /* open connection and set various properties */
        final HttpURLConnection connection = getConnection(url, postWithClientCertificate, "PUT");

        return execute(queryString, httpUserName, httpPassword, connection);
    }

	/**
	 * Processes request on given service URL with given query string as
	 * parameters. Returns response from the service as string.
	 * 
	 * @param queryString
	 *            HTTP request query string.
	 * @param httpUserName
	 *            HTTP BASIC authentication username.
	 * @param httpPassword
	 *            HTTP BASIC authentication password.
	 * @param connection
	 *            returns results of the request to the given connection
	 * @return Response from the service as string.
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private String execute(final String queryString, final String httpUserName,
			final String httpPassword, HttpURLConnection connection)
			throws UnsupportedEncodingException, IOException {
		OutputStream outputStream = null;

		try {
			/*
			 * if this is an authentication request, set basic authentication
			 * parameters
			 */
			if ((null != httpPassword) && (null != httpUserName)) {
				connection.setRequestProperty("Authorization",
						"basic " + Base64.encode((httpUserName + ":"
								+ httpPassword).getBytes()));
			}

			byte[] queryBytes = queryString.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length",
					Integer.toString(queryBytes.length));

			/*
			 * for POST and PUT connections query string should be written to the
			 * connection as byte stream
			 */
			if (connection.getRequestMethod().equals("POST")
					|| connection.getRequestMethod().equals("PUT")) {
				outputStream = connection.getOutputStream();

				outputStream.write(queryBytes);
				outputStream.flush();
			}

			/* get response */
			return readResponse(connection);
		} finally {
			/*
			 * output stream has to be closed no matter what. Everything else can
			 * by GCed
			 */
			if (null != outputStream) {
				outputStream.close();
			}
		}
	}

	/**
	 * Read response from HTTP connection. Validate HTTP response code and return status line string representation.
	 * @param connection HttpURLConnection established connection
	 * @return HTTP response status string.
	 * @throws IOException
	 */
	private String readResponse(HttpURLConnection connection) throws IOException {
		BufferedReader reader = null;

		/* read response */
		try {
			// The body of an error status is not read, since getInputStream throws for it; the
			// status check below then returns the error text.
			reader = new BufferedReader(new InputStreamReader(HttpsURLConnection.HTTP_OK == connection.getResponseCode()
					? connection.getInputStream() : new ByteArrayInputStream(new byte[0]), "UTF-8"));

			final StringBuffer inputBuffer = new StringBuffer();
			final char[] buffer = new char[1024];
			int lengthToRead;

			/* read the response to the end */
			while ((lengthToRead = reader.read(buffer, 0, buffer.length)) != -1) {
				inputBuffer.append(buffer, 0, lengthToRead);
			}

			/*
			 * read the status line to check that is was OK and true was
			 * returned
			 */
			final int responseCode = connection.getResponseCode();
			String response = null;
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				response = inputBuffer.toString();
			} else {
				response = "Error: HTTP Status code '" + responseCode
				+ "' received while accessing URL: " + connection.getURL();
			}

			return response;
		} finally {
			/*
			 * it might happen that nothing ever gets returned. Reader will be
			 * null in this case!
			 */
			if (null != reader) {
				reader.close();
			}
		}
	}

	/**
	 * Encodes a request parameter name or value for a form-urlencoded body or a query string, in
	 * UTF-8; a null value is sent as the text "null", as before.
	 */
	private static String encode(final String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Get secured (SSL) or unsecured connection for the url. Set auto-follow
	 * redirects to false and content type to form-urlencoded through the
	 * properties of connection.
	 * 
	 * @see URL#openConnection()
	 * 
	 * @param url
	 *            url of the connection
	 * @param method
	 *            type of request for the server. Possible values are GET, POST
	 *            and PUT
	 * @param postWithClientCertificate
	 *            indicates if client should use client certificate when it
	 *            connects to the server or not.
	 * @return HttpURLConnection url connection
	 * @throws IOException
	 * @throws ProtocolException
	 */
	private HttpURLConnection getConnection(URL url,
			boolean postWithClientCertificate, String method)
			throws IOException, ProtocolException {
		/* get a connection and turn on do IO access */
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod(method);

		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded;charset=UTF-8");

		/* disable auto redirects */
		connection.setInstanceFollowRedirects(false);

		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) (connection))
					.setSSLSocketFactory(new SslSocketFactory().getFactory());
		}
		return connection;
	}
}
