package com.jaltatia.ems.mgmt.smgr.client.authorization;

import com.jaltatia.ems.mgmt.quantum.SecurityClientException;
import com.jaltatia.ems.mgmt.quantum.SsoToken;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The AuthorizationManager interface defines methods for checking permissions and roles.
 */
public interface AuthorizationManager {

	/**
	 * Get all permissions and roles as a Map keys, each mapped to a set of values.
	 * @param ssoToken
	 *            the Single Sign On Token indicating the subject making this query.
	 * @param secureObjectContextId
	 *            the secure object being queried for, as "service name/resource".
	 * @return permissionsAndRoles
	 * @throws SecurityClientException
	 */
	public Map<String, Set<String>> getDecisions(SsoToken ssoToken, String secureObjectContextId)
			throws SecurityClientException;

	/**
	 * Get all permissions and roles as a Map keys, each mapped to a set of values, for the subject
	 * of the current Single Sign On Token.
	 * @param secureObjectContextId
	 *            the secure object being queried for, as "service name/resource".
	 * @return permissionsAndRoles
	 * @throws SecurityClientException
	 */
	public Map<String, Set<String>> getDecisions(String secureObjectContextId)
			throws SecurityClientException;
   
    /**
     * Gets all permission strings allowed on this given resource.
     * 
     * @param ssoToken
     *            the Single Sign On Token indicating the subject making this query.
     * @param secureObjectContextId
     *            the secure object being queried for, as "service name/resource".
     * @return List of all permission strings that are allowed.
     * @throws SecurityClientException
     */
    public List<String> getAllowedPermissions(SsoToken ssoToken, String secureObjectContextId) throws SecurityClientException;

    /**
     * Gets all permission strings allowed to the subject of the current Single Sign On Token.
     * 
     * @param secureObjectContextId
     *            the secure object being queried for, as "service name/resource".
     * @return List of all permission strings that are allowed.
     * @throws SecurityClientException
     */
    public List<String> getAllowedPermissions(String secureObjectContextId) throws SecurityClientException;
    
    /**
     * Gets if all permissions are granted to a given resource.
     * 
     * @param ssoToken
     *            the Single Sign On Token indicating the subject making this query.
     * @param secureObjectContextId
     *            the secure object being queried for, as "service name/resource".
     * @param requirements
     *            the comma delimited permissions being checked.
     * @return a boolean indicating if all permission are granted.
     * @throws SecurityClientException
     */
    public boolean isAllGranted(SsoToken ssoToken, String secureObjectContextId, String requirements) throws SecurityClientException;

    /**
     * Gets if all permissions are granted to a given resource, for the subject of the current
     * Single Sign On Token.
     * 
     * @param secureObjectContextId
     *            the secure object being queried for, as "service name/resource".
     * @param requirements
     *            the comma delimited permissions being checked.
     * @return a boolean indicating if all permission are granted.
     * @throws SecurityClientException
     */
    public boolean isAllGranted(String secureObjectContextId, String requirements) throws SecurityClientException;

    
    /**
     * Gets if any permission is granted to a given resource.
     * 
     * @param ssoToken
     *            the Single Sign On Token indicating the subject making this query.
     * @param secureObjectContextId
     *            the secure object being queried for, as "service name/resource".
     * @param requirements
     *            the comma delimited permissions being checked.
     * @return a boolean indicating if any permission is granted.
     * @throws SecurityClientException
     */
    public boolean isAnyGranted(SsoToken ssoToken, String secureObjectContextId, String requirements) throws SecurityClientException;

    /**
     * Gets if any permission is granted to a given resource, for the subject of the current Single
     * Sign On Token.
     * 
     * @param secureObjectContextId
     *            the secure object being queried for, as "service name/resource".
     * @param requirements
     *            the comma delimited permissions being checked.
     * @return a boolean indicating if any permission is granted.
     * @throws SecurityClientException
     */
    public boolean isAnyGranted(String secureObjectContextId, String requirements) throws SecurityClientException;
}
