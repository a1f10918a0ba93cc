package com.jaltatia.ems.mgmt.smgr.client.abstraction;

import com.jaltatia.ems.mgmt.quantum.SecurityClientException;
import com.jaltatia.ems.mgmt.quantum.SecurityClientSsoException;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.smgr.client.authorization.AuthorizationManager;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Smgr implementation of the AuthorizationManager
 */
public final class SmgrAuthorizationManager implements AuthorizationManager {

	//The Smgr SsoSessionManager instance
    private SsoSessionManager sessionManager;
    
    //The Smgr AuthorizationDecisionManager instance 
    private AuthorizationDecisionManager decisionManager;
    
    /**
     * Default constructor that looks up the Session and Authorization Manager instances from the Smgr code base.
     */
    public SmgrAuthorizationManager() {
        // Attempt to retrieve an instance of the SessionManager and AuthorizationDecisionManager
        this.sessionManager = SsoAgentAccessor.getInstance().getSsoSessionManager();
        // Both collaborators are fetched once at construction and kept for the life of this
        // object, so later changes behind the accessors are not picked up by an existing instance.
        this.decisionManager = new AuthorizationAgentAccessor().getAuthorizationDecisionManager();
    }

    /**
     * Retrieves a list of granted allowed permissions for the subject of the current SSO token.
     * 
     * @param secureObjectContextId
     *            the string uniquely indentifying a secure object.
     * @return a list of allowed permissions.
     * 
     * @throws SecurityClientException
     *             when a security related error occurs.
     */
    @Override
    public List<String> getAllowedPermissions(String secureObjectContextId) throws SecurityClientException {
        List<String> permissions = new ArrayList<String>();
        try {
            // Make sure the current context exists
            SsoToken currentSsoToken = SessionManager.CURRENT_SSO_TOKEN.get();
            if (null == currentSsoToken) {
                // This exception is thrown inside the try and is caught just below, so callers see
                // it rewrapped as SecurityClientException with only its message kept.
                throw new SecurityClientSsoException("SSO Token not found.");
            }
            // The thread-local token is read a second time here; the null check above applies to
            // the first read, and a null from this read would fail validation in the overload.
            permissions.addAll(getAllowedPermissions(SessionManager.CURRENT_SSO_TOKEN.get(), secureObjectContextId));
        } catch (Exception e) {
            // Every failure, including the validation failures of the overload, is flattened into
            // SecurityClientException carrying only the localized message; the cause and stack
            // trace are dropped.
            throw new SecurityClientException(e.getLocalizedMessage());
        }
        return permissions;
    }

    /**
     * Retrieves a list of granted allowed permissions for given SSO token.
     * 
     * @param ssoToken
     *            the global sign-on token.
     * @param secureObjectContextId
     *            the string uniquely indentifying a secure object.
     * @return a list of allowed permissions.
     * 
     * @throws SecurityClientException
     *             when a security related error occurs.
     * @see com.jaltatia.ems.mgmt.quantum.SessionManager
     */
    @Override
    public List<String> getAllowedPermissions(SsoToken ssoToken, String secureObjectContextId) throws SecurityClientException {
        // Validation runs before the try block, so its failures propagate unwrapped from this
        // overload, unlike failures in the lookup and decision calls.
        Validate.notNull(ssoToken, "SSO Token is null.");
        Validate.notEmpty(secureObjectContextId, "Secure Object context is null or empty.");

        List<String> permissions = new ArrayList<String>();
        
        try {
            SsoAuthenticationContext authenticationContext = null;

            // Retrieve the SSO Authentication context
            if (null != (authenticationContext = getAccountContextFromId(ssoToken))) {
                // The result is copied into a new list, so later changes to the returned list do
                // not touch the decision manager's own collection.
                permissions.addAll(this.decisionManager.getAllowedPermissions(authenticationContext, secureObjectContextId));
            }
        } catch (Exception e) {
            throw new SecurityClientException(e.getLocalizedMessage());
        }
        return permissions;
    }

    /**
     * Retrieves the decisions for the subject of the current SSO token.
     * 
     * @param secureObjectContextId
     *            the string uniquely indentifying a secure object.
     * @return a map containing the key-array pairs.
     * 
     * @throws SecurityClientException
     *             when a security related error occurs.
     */
    @Override
    public Map<String, Set<String>> getDecisions(String secureObjectContextId) throws SecurityClientException {
        Map<String, Set<String>> decisions = new HashMap<String, Set<String>>();
        try {
            // Make sure the current context exists
            SsoToken currentSsoToken = SessionManager.CURRENT_SSO_TOKEN.get();
            if (null == currentSsoToken) {
                throw new SecurityClientSsoException("SSO Token not found.");
            }
            // Unlike the permissions variant, the token already checked is passed on, so the null
            // check and the value used always agree.
            decisions.putAll(getDecisions(currentSsoToken, secureObjectContextId));
        } catch (Exception e) {
            throw new SecurityClientException(e.getLocalizedMessage());
        }
        return decisions;
    }

    /**
     * Retrieves the decisions for a given subject.
     *
     * @param ssoToken
     *            the global sign-on token.
     * @param secureObjectContextId
     *            the string uniquely indentifying a secure object.
     * @return a map containing the key-array pairs.
     * 
     * @throws SecurityClientException
     *             when a security related error occurs.
     */
    @Override
    public Map<String, Set<String>> getDecisions(SsoToken ssoToken, String secureObjectContextId) throws SecurityClientException {
        Validate.notNull(ssoToken, "SSO Token is null.");
        Validate.notEmpty(secureObjectContextId, "Secure Object context is null or empty.");

        Map<String, Set<String>> decisions = new HashMap<String, Set<String>>();
        
        try {
            SsoAuthenticationContext authenticationContext = null;

            // Retrieve the SSO Authentication context
            if (null != (authenticationContext = getAccountContextFromId(ssoToken))) {
                // Only the outer map is copied; the Set values are still the instances returned by
                // the decision manager.
                decisions.putAll(this.decisionManager.getDecisions(authenticationContext, secureObjectContextId));
            }
        } catch (Exception e) {
            throw new SecurityClientException(e.getLocalizedMessage());
        }
        return decisions;
    }

    /**
     * Tests if all conditions are granted for the subject of the current SSO token.
     *
     * @param secureObjectContextId
     *            the string uniquely indentifying a secure object.
     * @param requirements
     *            the comma delimited string representing the conditions to be met to grant access the requested secured resource.
     * @return true if all operations are granted, otherwise false.
     * 
     * @throws SecurityClientException
     *             when a security related error occurs.
     */
    @Override
    public boolean isAllGranted(String secureObjectContextId, String requirements) throws SecurityClientException {
        // Starts false so that any path not reaching the decision manager reports access as not
        // granted.
        boolean isAllGranted = false;
        try {
            // Make sure the current context exists
            SsoToken currentSsoToken = SessionManager.CURRENT_SSO_TOKEN.get();
            if (null == currentSsoToken) {
                throw new SecurityClientSsoException("SSO Token not found.");
            }
            isAllGranted = isAllGranted(currentSsoToken, secureObjectContextId, requirements);
        } catch (Exception e) {
            throw new SecurityClientException(e.getLocalizedMessage());
        }
        return isAllGranted;
    }

    
    /**
     * Tests if all conditions are granted for a subject.
     * 
     * @param ssoToken
     *            the global sign-on token.
     * @param secureObjectContextId
     *            the string uniquely indentifying a secure object.
     * @param requirements
     *            the comma delimited string representing the conditions to be met to grant access the requested secured resource.
     * @return true if all operations are granted, otherwise false.
     * 
     * @throws SecurityClientException
     *             when a security related error occurs.
     */
    @Override
    public boolean isAllGranted(SsoToken ssoToken, String secureObjectContextId, String requirements) throws SecurityClientException {
        Validate.notNull(ssoToken, "SSO Token is null.");
        Validate.notEmpty(secureObjectContextId, "Secure Object context is null or empty.");
        // Requirements must be non-empty here, so an empty requirement string is rejected instead
        // of being read as vacuously granted.
        Validate.notEmpty(requirements, "Requirments is null or empty.");

        boolean isAllGranted = false;
        
        try {
            SsoAuthenticationContext authenticationContext = null;

            // Retrieve the SSO Authentication context
            if (null != (authenticationContext = getAccountContextFromId(ssoToken))) {
                isAllGranted = this.decisionManager.isAllGranted(authenticationContext, secureObjectContextId, requirements);
            }
        } catch (Exception e) {
            throw new SecurityClientException(e.getLocalizedMessage());
        }
        return isAllGranted;
    }

    /**
     * Tests if any condition is granted for the subject of the current SSO token.
     * 
     * @param secureObjectContextId
     *            the string uniquely indentifying a secure object.
     * @param requirements
     *            the comma delimited string representing the conditions to be met to grant access the requested secured resource.
     * @return true if any operation is granted, otherwise false.
     * 
     * @throws SecurityClientException
     *             when a security related error occurs.
     */
    @Override
    public boolean isAnyGranted(String secureObjectContextId, String requirements) throws SecurityClientException {
        boolean isAnyGranted = false;
        try {
            // Make sure the current context exists
            SsoToken currentSsoToken = SessionManager.CURRENT_SSO_TOKEN.get();
            if (null == currentSsoToken) {
                throw new SecurityClientSsoException("SSO Token not found.");
            }
            isAnyGranted = isAnyGranted(currentSsoToken, secureObjectContextId, requirements);
        } catch (Exception e) {
            throw new SecurityClientException(e.getLocalizedMessage());
        }
        return isAnyGranted;
    }

    /**
     * Tests if any condition is granted for a subject.
     * 
     * @param ssoToken
     *            the global sign-on token.
     * @param secureObjectContextId
     *            the string uniquely indentifying a secure object.
     * @param requirements
     *            the comma delimited string representing the conditions to be met to grant access the requested secured resource.
     * @return true if any operation is granted, otherwise false.
     * 
     * @throws SecurityClientException
     *             when a security related error occurs.
     */
    @Override
    public boolean isAnyGranted(SsoToken ssoToken, String secureObjectContextId, String requirements) throws SecurityClientException {
        Validate.notNull(ssoToken, "SSO Token is null.");
        Validate.notEmpty(secureObjectContextId, "Secure Object context is null or empty.");
        // Same rules as isAllGranted: null token, empty context id or empty requirements are
        // rejected before any lookup.
        Validate.notEmpty(requirements, "Requirments is null or empty.");

        boolean isAnyGranted = false;
        
        try {
            SsoAuthenticationContext authenticationContext = null;

            // Retrieve the SSO Authentication context
            if (null != (authenticationContext = getAccountContextFromId(ssoToken))) {
                isAnyGranted = this.decisionManager.isAnyGranted(authenticationContext, secureObjectContextId, requirements);
            }
        } catch (Exception e) {
            throw new SecurityClientException(e.getLocalizedMessage());
        }
        return isAnyGranted;
    }

    /**
     * Resolves the context by token id alone; the token's other properties take no part in the
     * lookup. A token with a null id is passed through unchecked.
     */
    private SsoAuthenticationContext getAccountContextFromId(SsoToken ssoToken) {
        return this.sessionManager.getAccountContextFromId(ssoToken.getSsoTokenId());
    }
}
