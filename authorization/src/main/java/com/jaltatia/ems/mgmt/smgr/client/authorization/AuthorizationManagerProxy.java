/*
 * Forwards every AuthorizationManager call unchanged to a delegate that is created on first use,
 * not at construction. Before creating it, getDelegate requires the system property
 * security.server.fqdn to be present, so a missing property surfaces as IllegalStateException from
 * whichever call comes first. The delegate is stored only after the check passes, so each later
 * call repeats the check until the property appears. From then on, the same
 * OpenAmAuthorizationManager serves all calls.
 */
package com.jaltatia.ems.mgmt.smgr.client.authorization;

import com.jaltatia.ems.mgmt.quantum.SecurityClientException;
import com.jaltatia.ems.mgmt.quantum.SsoToken;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthorizationManagerProxy implements AuthorizationManager {

    /**
     * Stays null until getDelegate succeeds once; nothing else assigns it.
     */
    private AuthorizationManager authorizationManager;

    @Override
    public Map<String, Set<String>> getDecisions(SsoToken ssoToken, String secureObjectContextId)
                    throws SecurityClientException {
        return getDelegate().getDecisions(ssoToken, secureObjectContextId);
    }

    @Override
    public Map<String, Set<String>> getDecisions(String secureObjectContextId) throws SecurityClientException {
        return getDelegate().getDecisions(secureObjectContextId);
    }

    @Override
    public List<String> getAllowedPermissions(SsoToken ssoToken, String secureObjectContextId)
                    throws SecurityClientException {
        return getDelegate().getAllowedPermissions(ssoToken, secureObjectContextId);
    }

    @Override
    public List<String> getAllowedPermissions(String secureObjectContextId) throws SecurityClientException {
        return getDelegate().getAllowedPermissions(secureObjectContextId);
    }

    @Override
    public boolean isAllGranted(SsoToken ssoToken, String secureObjectContextId, String requirements)
                    throws SecurityClientException {
        return getDelegate().isAllGranted(ssoToken, secureObjectContextId, requirements);
    }

    @Override
    public boolean isAllGranted(String secureObjectContextId, String requirements) throws SecurityClientException {
        return getDelegate().isAllGranted(secureObjectContextId, requirements);
    }

    @Override
    public boolean isAnyGranted(SsoToken ssoToken, String secureObjectContextId, String requirements)
                    throws SecurityClientException {
        return getDelegate().isAnyGranted(ssoToken, secureObjectContextId, requirements);
    }

    @Override
    public boolean isAnyGranted(String secureObjectContextId, String requirements) throws SecurityClientException {
        return getDelegate().isAnyGranted(secureObjectContextId, requirements);
    }

    private AuthorizationManager getDelegate() {
        // Validation throws before the field is set, so a failed check leaves no delegate behind
        // and the next call tries again.
        if (null == authorizationManager) {
            validateSecurityServerProperties();
            authorizationManager = new OpenAmAuthorizationManager();
        }
        return authorizationManager;
    }

    private void validateSecurityServerProperties() {
        // Only the property's presence is tested; its value is not used further here.
        String securityServerName = System.getProperty("security.server.fqdn");
        if (null == securityServerName) {
            throw new IllegalStateException("Security Server is not configured.");
        }
    }
}
