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
	 * @param resource
	 *            the resource being queried for.
	 * @return permissionsAndRoles
	 * @throws SecurityClientException
	 */
	public Map<String, Set<String>> getDecisions(SsoToken ssoToken, String resource)
			throws SecurityClientException;

	/**
	 * Get all permissions and roles as a Map keys, each mapped to a set of values.
	 * @param ssoTokenId
	 *            the id of the Single Sign On Token of the subject making this query.
	 * @return permissionsAndRoles
	 * @throws SecurityClientException
	 */
	public Map<String, Set<String>> getDecisions(String ssoTokenId)
			throws SecurityClientException;
   
    /**
     * Gets all permission strings allowed on this given resource.
     * 
     * @param ssoToken
     *            the Single Sign On Token indicating the subject making this query.
     * @param resourceName
     *            the name of the resource being queried for.
     * @return List of all permission strings that are allowed.
     * @throws SecurityClientException
     */
    public List<String> getAllowedPermissions(SsoToken ssoToken, String resourceName) throws SecurityClientException;

    /**
     * Gets all permission strings allowed.
     * 
     * @param ssoTokenId
     *            the id of the Single Sign On Token of the subject making this query.
     * @return List of all permission strings that are allowed.
     * @throws SecurityClientException
     */
    public List<String> getAllowedPermissions(String ssoTokenId) throws SecurityClientException;
    
    /**
     * Gets if all permissions are granted to a given resource.
     * 
     * @param ssoToken
     *            the Single Sign On Token indicating the subject making this query.
     * @param resourceName
     *            the name of resource being queried for.
     * @param role
     *            the role being checked.
     * @return a boolean indicating if all permission are granted.
     * @throws SecurityClientException
     */
    public boolean isAllGranted(SsoToken ssoToken, String resourceName, String role) throws SecurityClientException;

    /**
     * Gets if all permissions are granted to a given resource.
     * 
     * @param ssoTokenId
     *            the id of the Single Sign On Token of the subject making this query.
     * @param resourceName
     *            the name of resource being queried for.
     * @return a boolean indicating if all permission are granted.
     * @throws SecurityClientException
     */
    public boolean isAllGranted(String ssoTokenId, String resourceName) throws SecurityClientException;

    
    /**
     * Gets if any permission is granted to a given resource.
     * 
     * @param ssoToken
     *            the Single Sign On Token indicating the subject making this query.
     * @param resourceName
     *            the name of resource being queried for.
     * @param role
     *            the role being checked.
     * @return a boolean indicating if any permission is granted.
     * @throws SecurityClientException
     */
    public boolean isAnyGranted(SsoToken ssoToken, String resourceName, String role) throws SecurityClientException;

    /**
     * Gets if any permission is granted to a given resource.
     * 
     * @param ssoTokenId
     *            the id of the Single Sign On Token of the subject making this query.
     * @param resourceName
     *            the name of resource being queried for.
     * @return a boolean indicating if any permission is granted.
     * @throws SecurityClientException
     */
    public boolean isAnyGranted(String ssoTokenId, String resourceName) throws SecurityClientException;
}
