package com.jaltatia.ems.mgmt.smgr.client.jaas.login;

import com.jaltatia.ems.mgmt.quantum.AuthenticationException;
import com.jaltatia.ems.mgmt.quantum.Authenticator;
import com.jaltatia.ems.mgmt.quantum.SecurityClientSsoException;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.JmxUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.jaltatia.security.iam.JaltatiaPrincipal;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.AbstractServerLoginModule;

/**
 * LoginModule of smgr client authentication, it tries several ways to authenticate: 
 * 
 * <ol>
 * <li>Authenticate using SSO id, this can be called by jmx proxy client and javascript client</li>
 * <li>Authenticate using user name and password, this can be called by jmx proxy client and javascript client</li>
 * </ol>
 * 
 */
public class Login extends AbstractServerLoginModule {

	/**
	 * Identity of this login module
	 */
	private Principal identity;	
	
	/**
	 * User name collected from the callback handler
	 */
	private String userName;
	
	/**
	 * Password (or SSO id) collected from the callback handler
	 */
	private String credential;
	
	/**
	 * {@link Authenticator}
	 */
	private Authenticator authenticator;
	
	/**
	 * {@link SessionManager}
	 */
	private SessionManager sessionManager;
	
	/**
	 * {@link Logger}
	 */
	private Logger LOGGER = Logger.getLogger(Login.class);
	
    /**
     * Initialize the module and look up the SessionManager and Authenticator beans
     */
    @Override
    @SuppressWarnings("unchecked")
    public void initialize(final Subject subject,
            final CallbackHandler callbackHandler, final Map sharedState,
            final Map options) {
    	
        // The lookups below fail with an unchecked exception, so a missing bean stops the module
        // during initialization instead of at login.
        super.initialize(subject, callbackHandler, sharedState, options);
 
        try {
        	sessionManager = (SessionManager)JmxUtils.getInstance().getBean(SessionManager.class);
        	authenticator = (Authenticator)JmxUtils.getInstance().getBean(Authenticator.class);
		} catch (Exception exception) {
			throw new IllegalStateException(exception);
		}
    }

    /**
     * Login(Authenticate) user based on user name and password. 
     * 
     * @return true if sucess, false if failure
     * @throws LoginException
     *             if an error occurs
     */
    @Override
    public boolean  login() throws LoginException {
	    super.loginOk = false;		
	    getUsernameAndPassword();
	    
	    // An identity kept from an earlier call that was not logged out skips authentication, yet
	    // loginOk stays false, so such a call reports failure.
	    if (identity == null) {
		    // Authenticate using SSO id, this can be called by jmx proxy client and javascript client
		    SsoToken ssoToken = authenticateWithPasswordAsSsoId(null);
		        
		    if (null == ssoToken) {	            	
		        // Authenticate using user name and password, this can be called by jmx proxy client and javascript client
		    	ssoToken = authenticateWithUsernameAndPassword();
		    	
		    	if (null != ssoToken) {
		    		LOGGER.info("User name and Password authentation performed successfully for user: " + userName);
		    	}
		    } else {
	    		LOGGER.info("SSO_ID authentation performed successfully for user: " + userName);
		    } 
		       
		    if (null != ssoToken) {
	    		// The SSO token itself serves as the principal, so its name is what commit and the
	    		// role lookup see.
	    		identity = ssoToken;
	    		super.loginOk = true;
	    	}
	    }
	    
	    return super.loginOk;
    }

    /**
    * Add user principal after committing at main stack
    *
    * @return true if sucess, false if failure
    * @throws LoginException
    *             if an error occurs
    */
    @Override
    public boolean commit() throws LoginException {
       	// The name is wrapped in an JaltatiaPrincipal so that later checks of the subject find this
       	// type; the contains check avoids adding a second, equal principal when commit runs again.
       	JaltatiaPrincipal userPrincipal = new JaltatiaPrincipal(identity.getName());
       	if (!subject.getPrincipals().contains(userPrincipal)) {
    		LOGGER.debug("Add user principal to Subject" + userPrincipal.toString());

   			super.subject.getPrincipals().add(userPrincipal);
       	}
   		
   		// Credentials are cleared once committed so they do not stay on this module after login.
   		userName = null;
   		credential = null;
   		
   		return super.commit();
    }
    
    /**
     * Remove the user principals from the subject and forget the identity, so that a later login
     * with this module authenticates again
     *
     * @return true if sucess
     * @throws LoginException
     *             if an error occurs
     */
    @Override
    public boolean logout() throws LoginException {
        boolean result = super.logout();
        if (null != identity) {
            subject.getPrincipals().remove(new JaltatiaPrincipal(identity.getName()));
        }
        identity = null;
        return result;
    }

    /**
     * Get the Roles associated with the user
     */
    @Override
    protected Group[] getRoleSets() throws LoginException {
    	String roleName = "PEOPLE_ACCOUNT";

    	// Only the two listed built-in accounts get the system role; every other user gets the
    	// people role, and every user also gets the authenticated-user role.
    	if (isSystemAccountName(identity.getName())) {
    		roleName = "SYSTEM_ACCOUNT"; 
    	}
    	
        SimpleGroup group = new SimpleGroup("Roles");
        Group groups[] = {group};
               
        group.addMember(new SimplePrincipal(roleName));
        group.addMember(new SimplePrincipal("authenticatedUser"));
        
    	return groups;
    }
    
    /**
     * Check whether the given name (plain or distinguished name) denotes a system account
     * 
     * @param name user name of the identity
     * @return true if the account name is a system account
     */
    private static boolean isSystemAccountName(String name) {
        String accountName = name;
        try {
            // For a distinguished name the last RDN in the list is the leftmost, most specific
            // one, so "uid=amldapuser,ou=x" compares "amldapuser"; a plain name that fails to
            // parse is compared as it is.
            LdapName dn = new LdapName(name);
            if (!dn.isEmpty()) {
                accountName = String.valueOf(dn.getRdn(dn.size() - 1).getValue());
            }
        } catch (InvalidNameException exception) {
            // not a distinguished name, compare the plain name
        }
        return "dsameuser".equals(accountName) || "amldapuser".equals(accountName);
    }

    /**
     * Get authenticated user principal at main stack.
     * 
     * @return principal which represents authenticated user identity
     */
    @Override
    protected Principal getIdentity() {
        return identity;
    }

    /**
     * Login using password as sso id
     * 
     * @param ssoToken
     * @return ssoToken
     */
	private SsoToken authenticateWithPasswordAsSsoId(SsoToken ssoToken) {
		try {
			// When the credential is not a valid SSO id the exception is logged and null is
			// returned, which sends login on to the password check.
			ssoToken = sessionManager.getAccountContextFromId(credential);
		} catch (SecurityClientSsoException exception) {
			LOGGER.info("The SSO authentication failed, starting Username and Password authentication for user " + 
				userName);								
		}
		return ssoToken;
	}

	/**
	 * Login using user name and password
	 * @return ssoToken
	 */
	private SsoToken authenticateWithUsernameAndPassword() {
		SsoToken ssoToken = null;		
		
		try {
			ssoToken = authenticator.validateUsernameAndPassword(userName, credential);		
		} catch (AuthenticationException exception) {
    		LOGGER.error("User name and Password authentation performed failed for user" + userName);
		}
		return ssoToken;
	}
	
	/**
	 * Get the user name and password
     * 
     * @throws LoginException
     *             thrown if CallbackHandler not set
	 */
    protected void getUsernameAndPassword() throws LoginException {
        if(super.callbackHandler == null) {
            throw new LoginException("No CallbackHandler available to collect "
                + "authentication information due to unknow reason");
        }

        NameCallback nameCallback = new NameCallback("User name: ", "guest");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        Callback[] callbacks = {nameCallback, passwordCallback};

        try {
            super.callbackHandler.handle(callbacks);
            userName = nameCallback.getName();
            // Passing a null password to the String constructor throws, and that is reported below
            // as a LoginException.
            credential = new String(passwordCallback.getPassword());
            
            Validate.notEmpty(userName);
            Validate.notNull(credential);
               
            passwordCallback.clearPassword();
        } catch(IllegalArgumentException exception) {
            // A null or empty user name is raised as IllegalArgumentException rather than
            // LoginException, so callers see a different exception type for missing input.
            throw new IllegalArgumentException("Exception during login: " + exception.getMessage());
        } catch(Exception exception) {
            throw new LoginException("Exception during login: " + exception.getMessage());
        }
    }
}
