/*
 * Evaluates OpenAM policy for one secure object named by a "service/resource" id. The constructor
 * splits the id and asks PolicyEvaluatorFactory for the evaluator of that service; getDecisions
 * then queries the resource with the held token. getAllowedPermissions filters those decisions,
 * and isAllGranted and isAnyGranted compare a comma-delimited requirement list against the
 * filtered list, so each query goes to the policy service again with no caching. A PolicyException
 * becomes a SecurityClientAuthorizationException, and an SSOException becomes a
 * SecurityClientSsoException.
 */
package com.jaltatia.ems.mgmt.smgr.client.authorization;

import com.jaltatia.ems.mgmt.quantum.SecurityClientException;
import com.jaltatia.ems.mgmt.quantum.SecurityClientSsoException;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.StringUtils;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.Validate;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.policy.ActionDecision;
import com.sun.identity.policy.PolicyDecision;
import com.sun.identity.policy.PolicyException;
import com.sun.identity.policy.client.PolicyEvaluator;
import com.sun.identity.policy.client.PolicyEvaluatorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class OpenAmPolicyEvaluator {

    private static final String SECURE_OBJECT_CONTEXT_DELIMITER = "/";

    private SSOToken ssoToken;
    private PolicyEvaluator policyEvaluator;
    private String serviceName;
    private String resource;

    OpenAmPolicyEvaluator(SSOToken ssoToken, String secureObjectContextId) throws SecurityClientException {
        Validate.notNull(ssoToken);
        this.ssoToken = ssoToken;
        // On failure the message shows whatever was parsed, which may be null; for example, both
        // fields print as "null" when the id has no slash.
        if (!initializeServiceAndResourceNames(secureObjectContextId)) {
            throw new IllegalArgumentException("Can not initalize Policy Evaluator. "
                    + "Resource Type is: " + this.serviceName + " and Resource ID is: " + this.resource);
        }
        PolicyEvaluatorFactory policyEvaluatorFactory = PolicyEvaluatorFactory.getInstance();
        try {
            this.policyEvaluator = policyEvaluatorFactory.getPolicyEvaluator(this.serviceName);
        } catch (PolicyException e) {
            throw new SecurityClientAuthorizationException(e);
        } catch (SSOException e) {
            throw new SecurityClientSsoException("Error processing admin SSO token. ", e);
        }

    }

    /**
     * Accepts exactly two non-blank parts: "Users/account" gives service "Users" and resource
     * "account". "a/b/c" splits into three parts and sets nothing. "a/" splits into one part
     * because String.split drops trailing empty strings. "/b" sets the service to "", which then
     * fails hasText. Each of these cases returns false.
     */
    private boolean initializeServiceAndResourceNames(String secureObjectContextId) {
        boolean result = false;

        if (StringUtils.hasText(secureObjectContextId)) {
            if (secureObjectContextId.contains(SECURE_OBJECT_CONTEXT_DELIMITER)) {
                String[] secureObjectContextArray = secureObjectContextId.split(SECURE_OBJECT_CONTEXT_DELIMITER);
                if (null != secureObjectContextArray && 2 == secureObjectContextArray.length) {
                    this.serviceName = secureObjectContextArray[0];
                    this.resource = secureObjectContextArray[1];
                }
            }
        }

        if (StringUtils.hasText(this.serviceName) && StringUtils.hasText(this.resource)) {
            result = true;
        }

        return result;
    }

    public Map<String, Set<String>> getDecisions() throws SecurityClientException {
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        try {
            // Only the token and the resource are passed; the two trailing arguments are null.
            PolicyDecision decision = this.policyEvaluator.getPolicyDecision(this.ssoToken, this.resource, null, null);

            Map<String, ActionDecision> actionDecisions = decision.getActionDecisions();
            for (String actionName : actionDecisions.keySet()) {
                // Keys each action's value set by its action name.
                result.put(actionName, actionDecisions.get(actionName).getValues());
            }
        } catch (PolicyException e) {
            throw new SecurityClientAuthorizationException(e);
        } catch (SSOException e) {
            throw new SecurityClientSsoException(e);
        }

        return result;
    }

    public List<String> getAllowedPermissions() throws SecurityClientException {
        List<String> result = new ArrayList<String>();

        Map<String, Set<String>> decisions = getDecisions();
        for (String permissionName : decisions.keySet()) {
            Set<String> values = decisions.get(permissionName);
            // An action counts as allowed unless its values contain "deny" or "false". For
            // example, {"allow"} and an empty set are allowed, but {"allow","deny"} is not.
            // Matching is exact and case-sensitive.
            if (!values.contains("deny") && !values.contains("false")) {
                result.add(permissionName);
            }
        }
        return result;
    }

    public boolean isAllGranted(String permissions) throws SecurityClientException {
        List<String> allowedPermissions = getAllowedPermissions();

        Collection<String> permissionList = StringUtils.commaDelimitedStringToCollection(permissions);
        // With allowed [READ, WRITE], "READ,WRITE" gives true and "READ,DELETE" gives false; an
        // empty requirement collection would give true.
        return allowedPermissions.containsAll(permissionList);
    }

    public boolean isAnyGranted(String permissions) throws SecurityClientException {
        boolean result = false;
        List<String> allowedPermissions = getAllowedPermissions();

        Collection<String> permissionList = StringUtils.commaDelimitedStringToCollection(permissions);
        Iterator<String> permissionListIterator = permissionList.iterator();
        // Stops at the first requirement found among the allowed permissions; if none match, or
        // the list is empty, the result stays false.
        while (permissionListIterator.hasNext()) {
            if (allowedPermissions.contains(permissionListIterator.next())) {
                result = true;
                break;
            }
        }
        return result;
    }
}
