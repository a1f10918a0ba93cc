package com.jaltatia.ems.mgmt.smgr.client.jaas.authenticator;

import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.WebUtils;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Session;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.util.Base64;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.buf.ByteChunk;
import org.apache.tomcat.util.buf.CharChunk;
import org.apache.tomcat.util.buf.MessageBytes;

/**
 * 
 * SMGR client authenticator
 * 
 *
 */
public class SsoClientAuthenticator extends BasicAuthenticator {

	/**
	 * The SSO client authentication method name
	 */
	private final static String SSO_CLIENT_METHOD = "SSO_CLIENT";
	
    /**
     * Length of the "basic " prefix in the authorization header
     */
    private static final int USER_NAME_OFFSET = 6;
    
    /**
     * LOGGER of SsoClientAuthenticator
     */
    private Logger LOGGER = Logger
            .getLogger(SsoClientAuthenticator.class);
    
    /**
     * {@link SessionManager}
     */
    private SessionManager sessionManager;
    
	/**
	 * Authenticate the user making this request, based on the service specified
	 * by our Authenticator.
	 * 
	 * @param request
	 *            Request we are processing
	 * @param response
	 *            Response we are creating
	 * @param config
	 *            LoginConfig for this application
	 *            
	 * @return boolean
	 * @throws IOException
	 *             if an input/output error occurs
	 */
	public boolean authenticate(Request request, HttpServletResponse response, LoginConfig config)
			throws IOException {
		boolean isAuthenticated = null != request.getPrincipal();

		request.setAuthType(SSO_CLIENT_METHOD);
		
        String authRequiredFlag = System.getProperty(
                "security.server.auth.identifier", "j_security_server");

        // If this request is server token request, then do not perform any of the authentications
        // in this class.
		boolean isServerTokenRequest = null != request.getParameter(authRequiredFlag);
		// The three checks run in a fixed order: form parameters, then the Basic header, then the
		// SSO token; each runs only if the earlier ones failed.
		if(!isServerTokenRequest){
			
            // check username and password authentication in request	
            if (!isAuthenticated) {
				isAuthenticated = authenticateUsernameAndPassword(request, response);
			}    							
	
            // check Basic authentication in request	
            if (!isAuthenticated) {
				isAuthenticated = authenticateBasic(request, response, config);
			}        	  
			
            // check Sso authentication in request	
			if (!isAuthenticated) {
                isAuthenticated = authenticateSso(request, response, config);
	     	}
				
            // if user successfully authenticated the associate Tomcat session with SSO_ID 
            if (isAuthenticated) {
     	    	// Tomcat's single sign-on valve leaves its SSO id in this request note;
     	    	// associating it ties the new session to that SSO entry so other applications
     	    	// under the same valve share the login.
     	    	String tomcatSsoId = (String)request.getNote("org.apache.catalina.request.SSOID");
     	    	if (tomcatSsoId != null) {
     	     		associate(tomcatSsoId, request.getSessionInternal(true));
     	     	}
     	     } else {
     	    	// The response is cast to the connector Response, so this method relies on Tomcat
     	    	// passing its own response object.
     	    	expireAllCookies(request, (Response) response);
	     		
                // Redirecting commits the response, so the caller must not write a body after a
                // false return.
                response.sendRedirect(
                    System.getProperty("security.server.auth.login_url", "/"));
     	     }
		}
		
		return isAuthenticated;
	}

    /**
     * authenticate username and password
     * 
     * @param request    incoming request
     * @param response    outgoing response
     */
	private boolean authenticateUsernameAndPassword(Request request, HttpServletResponse response) {
		boolean isAuthenticated = false;
		
		String userName = request.getParameter("j_username");
		String password = request.getParameter("j_password");
		
		// Both parameters must be present and non-empty; otherwise the realm is never asked and
		// this step reports failure.
		if ((null != userName) && (null != password) && 
				!userName.isEmpty() && !password.isEmpty()) {

			Principal principal = context.getRealm().authenticate(userName, password);
	   		
			if (principal != null) {       	   
	   			register(request, response, principal, HttpServletRequest.FORM_AUTH, userName, password);
	   			isAuthenticated = true;
	   			LOGGER.info("authenticateUsernameAndPassword authentication performed successfully for user " + userName);    			        			        			
	   		} else {
	   			LOGGER.info("authenticateUsernameAndPassword authentication failed for user " + userName);
	   		}
	   	}
		
		return isAuthenticated;
	}

	/**
	 * authenticate Basic (authorization header)
	 * 
	 * @param request    incoming request
	 * @param response    outgoing response
     * @param config
     *            LoginConfig for this application
	 */
	private boolean authenticateBasic(Request request, HttpServletResponse response, LoginConfig config)
			throws IOException {
		boolean isAuthenticated = false;
        String username = null;
        String password = null;
		
		MessageBytes authorization = 
			request.getCoyoteRequest().getMimeHeaders().getValue("authorization");
		
		if (authorization != null) {
	    	
			// Converting to bytes makes the ByteChunk valid even when the header arrived as a
			// string.
			authorization.toBytes();
	       	
	       	ByteChunk authorizationBC = authorization.getByteChunk();
	       	if (authorizationBC.startsWithIgnoreCase("basic ", 0)) {
	       		// Skips the six-character "basic " prefix so only the Base64 payload is decoded;
	       		// for "Basic dXNlcjpwdw==" decoding starts at the 'd'.
	       		authorizationBC.setOffset(authorizationBC.getOffset() + USER_NAME_OFFSET);
	       		CharChunk authorizationCC = authorization.getCharChunk();
	       		Base64.decode(authorizationBC, authorizationCC);
	       		   
	            // The decoded text is split at the first colon, so a password may itself contain
	            // colons; with no colon the whole text is the user name and the password stays
	            // null.
	            int colon = authorizationCC.indexOf(':');
	            if (colon < 0) {
	                username = authorizationCC.toString();
	            } else {
	                char[] buf = authorizationCC.getBuffer();
	                username = new String(buf, 0, colon);
	                password = new String(buf, colon + 1,
	                   authorizationCC.getEnd() - colon - 1);
	            }
	            // Restores the header's original offset so later readers of the shared header
	            // still see the "basic " prefix.
	            authorizationBC.setOffset(authorizationBC.getOffset() - USER_NAME_OFFSET);
	        }
	
			         
	        // An empty or missing password never reaches the realm, so a header without a colon
	        // always fails here.
	        if (password != null && password.length() > 0) {
	     	   Principal principal = context.getRealm().authenticate(username, password);
	     	   if (principal != null) {	       		
	     		   register(request, response, principal, HttpServletRequest.BASIC_AUTH, username, password);	     	   
	     		   isAuthenticated = true;
	     		   LOGGER.info("authenticateBasic authentication performed successfully for user " + username);
	     	   }
	        }
	        
			// Any authorization header that does not end in a registered principal is logged as a
			// failure, including non-Basic schemes, where the user name is null.
			if (!isAuthenticated) {
				LOGGER.info("authenticateBasic authentication failed for user " + username);			}
        }
        
        return isAuthenticated;
	}	

	/**
	 * authenticate SSO Client
	 * 
	 * @param request    incoming request
	 * @param response    outgoing response
     * @param config
     *            LoginConfig for this application
	 */
	private boolean authenticateSso(Request request, HttpServletResponse response, LoginConfig config)
			throws IOException {
		boolean isAuthenticated = false;
		Principal principal = null;

		// check SSO Client Authentication
    	try {	    		
	    	// The token from the request is checked again through the realm, with the token id
	    	// passed as the password.
	    	SsoToken accountContextFromRequest = 
	    		getSessionManager().getAccountContextFromRequest(request.getRequest());
	    	if (null != accountContextFromRequest) {
	    		principal = 
	    			context.getRealm().authenticate(
	    					accountContextFromRequest.getName(), 
	    					accountContextFromRequest.getSsoTokenId());
	        	
		        if (null != principal) {
		    		Session session = request.getSessionInternal(true);
		    		// The principal is also stored as a session note under the method name, so it
		    		// can be found from the session later.
		    		session.setNote(SSO_CLIENT_METHOD, principal);
		    		
		    		register(request, response, principal, SSO_CLIENT_METHOD, 
		    				accountContextFromRequest.getName(), accountContextFromRequest.getSsoTokenId());
		    		isAuthenticated = true;
		    		LOGGER.info("authenticateSso authentication performed successfully");
		    	} else {
		    		LOGGER.info("authenticateSso authentication failed");
		    	} 
	    	}
    	} catch (Exception e) {
    		// any failure leaves the request unauthenticated
    		LOGGER.info("authenticateSso authentication failed: " + e);
    	}
        
        // Any exception, including a failed SessionManager lookup, ends as false here, so SSO
        // problems fall through to the redirect rather than an error page.
        return isAuthenticated;
	}

	/**
     * Get SessionManager from JMX server
     * 
     * @return {@link SessionManager}
     * @throws IOException
     */
	private SessionManager getSessionManager() throws IOException{
		// The bean is looked up once and cached; if the lookup fails, nothing is cached and the
		// next call tries again.
		if(null == sessionManager){
			try {
                sessionManager = (SessionManager)JmxUtils.getInstance().getBean(SessionManager.class);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return sessionManager;
	}
	
	/**
	 * Expire all the cookies
	 * @param request
	 * @param response
	 */
	private void expireAllCookies(Request request, Response response) {
		String PREVIOUS_SSO_COOKIE_NAME = "iPlanetDirectoryPro";
		String JSESSIONID_COOKIE_NAME = "JSESSIONID";
		// When this property is unset only the previous SSO cookie name is expired, since a Cookie
		// cannot be built with a null name.
		String ssoCookieName = System.getProperty("security.server.fqdn", PREVIOUS_SSO_COOKIE_NAME);

		// Cookies may have been set on any parent domain of the host, so each candidate gets a
		// leading-dot domain variant expired, for both the current and the previous SSO cookie
		// names.
		for (String domain : WebUtils.extractPossibleDomains(request.getServerName())) {
			expireSsoCookie(response, "." +domain, ssoCookieName);
			expireSsoCookie(response, "." +domain, PREVIOUS_SSO_COOKIE_NAME);
		}
		// expire current domain cookie
		expireSsoCookie(response, request.getServerName(), ssoCookieName);
		expireSsoCookie(response, request.getServerName(), PREVIOUS_SSO_COOKIE_NAME);
		
		// Expire any cookies set with path specified.
		expireSsoCookie(response, ssoCookieName);
		expireSsoCookie(response, PREVIOUS_SSO_COOKIE_NAME);

		// Expire the jsession cookie
		expireSsoCookie(response, request.getServerName(), JSESSIONID_COOKIE_NAME);
		// The session cookie is usually scoped to the context path, so a copy with that path is
		// expired as well as the root-path copies.
		expireSsoCookiePath(response, request.getContextPath(), JSESSIONID_COOKIE_NAME);
		expireSsoCookie(response, JSESSIONID_COOKIE_NAME);
	}
	
   /**
    * Expires a SSO Cookie by setting it expired for a particular domain
     * 
     * @param response
     * @param domain
     *            of type String The domain for which the cookie is to be expired
     * @param ssoCookieName
     */
    private void expireSsoCookie(Response response, String domain, String ssoCookieName) {
        Cookie newCookie = createExpiryCookie(ssoCookieName);
        newCookie.setDomain(domain);

         response.addCookie(newCookie);
    }
	
   /**
    * Expires a SSO Cookie by setting it expired without a domain
    * 
    * @param response
    * @param ssoCookieName
    */
    private void expireSsoCookie(Response response, String ssoCookieName) {
        Cookie newCookie = createExpiryCookie(ssoCookieName);
        response.addCookie(newCookie);
	}
    
    /**
     * Expires a SSO Cookie by setting it expired for a particular path
     * 
     * @param response
     * @param path
     *            of type String The path for which the cookie is to be expired
     * @param ssoCookieName
     */
    private void expireSsoCookiePath(Response response, String path, String ssoCookieName) {
        Cookie newCookie = createExpiryCookie(ssoCookieName);
        newCookie.setPath(path);

        response.addCookie(newCookie);
    }

    /**
	 * Create an expired cookie based on the passed in cookie name
	 * 
	 * @param ssoCookieName
	 * @return
	 */
	private Cookie createExpiryCookie(String ssoCookieName){
        Cookie newCookie = new Cookie(ssoCookieName, "");
        // A max age of zero tells the browser to delete the cookie at once; it only matches the
        // stored cookie when the name, domain and path are the same.
        newCookie.setMaxAge(0);
        newCookie.setPath("/");
        
        return newCookie;
    }
}
