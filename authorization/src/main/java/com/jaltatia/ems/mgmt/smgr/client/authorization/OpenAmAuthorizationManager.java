/*
 * Answers authorization queries by handing each one to a newly built OpenAmPolicyEvaluator, so no
 * evaluator or result is kept between calls. Every method that takes an SsoToken first rejects a
 * null token, then unwraps the OpenAM SSOToken it holds and passes that token, with the context
 * id, to the evaluator. Each overload without a token looks up the caller's token in
 * SessionManager.CURRENT_SSO_TOKEN and then runs the token-taking version, so both paths share the
 * same checks.
 */
package com.jaltatia.ems.mgmt.smgr.client.authorization;

import com.jaltatia.ems.mgmt.quantum.SecurityClientException;
import com.jaltatia.ems.mgmt.quantum.SecurityClientSsoException;
import com.jaltatia.ems.mgmt.quantum.SessionManager;
import com.jaltatia.ems.mgmt.quantum.SsoToken;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.iplanet.sso.SSOToken;

import java.util.List;
import java.util.Map;
import java.util.Set;

class OpenAmAuthorizationManager implements AuthorizationManager {

    @Override
    public Map<String, Set<String>> getDecisions(SsoToken ssoToken, String secureObjectContextId)
                    throws SecurityClientException {
        Validate.notNull(ssoToken, "SSO Token is null.");
        OpenAmPolicyEvaluator policyEvaluator = new OpenAmPolicyEvaluator(
                (SSOToken) ssoToken.getSsoToken(), secureObjectContextId);
        return policyEvaluator.getDecisions();
    }

    @Override
    public Map<String, Set<String>> getDecisions(String secureObjectContextId) throws SecurityClientException {
        // Fails with SecurityClientSsoException when no current token is present, before the
        // context id is examined.
        SsoToken ssoToken = getCurrentUserSsoToken();
        return getDecisions(ssoToken, secureObjectContextId);
    }

    @Override
    public List<String> getAllowedPermissions(SsoToken ssoToken, String secureObjectContextId)
                    throws SecurityClientException {
        Validate.notNull(ssoToken, "SSO Token is null.");
        OpenAmPolicyEvaluator policyEvaluator = new OpenAmPolicyEvaluator(
                (SSOToken) ssoToken.getSsoToken(), secureObjectContextId);
        return policyEvaluator.getAllowedPermissions();
    }

    @Override
    public List<String> getAllowedPermissions(String secureObjectContextId) throws SecurityClientException {
        SsoToken ssoToken = getCurrentUserSsoToken();
        return getAllowedPermissions(ssoToken, secureObjectContextId);
    }

    @Override
    public boolean isAllGranted(SsoToken ssoToken, String secureObjectContextId, String requirements)
                    throws SecurityClientException {
        Validate.notNull(ssoToken, "SSO Token is null.");
        // Requirements are checked before the evaluator is built, so an empty requirement string
        // is rejected without parsing the context id or contacting the policy service.
        Validate.notEmpty(requirements);
        OpenAmPolicyEvaluator policyEvaluator = new OpenAmPolicyEvaluator(
                (SSOToken) ssoToken.getSsoToken(), secureObjectContextId);
        return policyEvaluator.isAllGranted(requirements);
    }

    @Override
    public boolean isAllGranted(String secureObjectContextId, String requirements) throws SecurityClientException {
        SsoToken ssoToken = getCurrentUserSsoToken();
        return isAllGranted(ssoToken, secureObjectContextId, requirements);
    }

    @Override
    public boolean isAnyGranted(SsoToken ssoToken, String secureObjectContextId, String requirements)
                    throws SecurityClientException {
        Validate.notNull(ssoToken, "SSO Token is null.");
        // Same order as isAllGranted: the token, then the requirements, then the evaluator.
        Validate.notEmpty(requirements);
        OpenAmPolicyEvaluator policyEvaluator = new OpenAmPolicyEvaluator(
                (SSOToken) ssoToken.getSsoToken(), secureObjectContextId);
        return policyEvaluator.isAnyGranted(requirements);
    }


    @Override
    public boolean isAnyGranted(String secureObjectContextId, String requirements) throws SecurityClientException {
        SsoToken ssoToken = getCurrentUserSsoToken();
        return isAnyGranted(ssoToken, secureObjectContextId, requirements);
    }

    /**
     * Reads CURRENT_SSO_TOKEN and turns an absent token into a checked SecurityClientSsoException,
     * so callers of the token-less overloads get that exception rather than the null-token
     * validation failure.
     */
    private SsoToken getCurrentUserSsoToken() throws SecurityClientSsoException {
        SsoToken ssoToken = SessionManager.CURRENT_SSO_TOKEN.get();
        if (null == ssoToken) {
            throw new SecurityClientSsoException("Can not find current user's SSO Token.");
        }
        return ssoToken;
    }
}
