/*
 * Stand-in for the management server's web agent (not to be had here): decisions per user from
 * the stand-in data's policy list, for a secure object context "service/resource".
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol;

import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;
import com.jaltatia.ems.mgmt.standin.StandInData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthorizationDecisionManager {

    private final StandInData data = StandInData.load();

    public Map<String, Set<String>> getDecisions(SsoAuthenticationContext context, String secureObjectContextId) {
        String[] serviceAndResource = secureObjectContextId.split("/", 2);
        if (2 != serviceAndResource.length) {
            throw new IllegalArgumentException("Secure object context is not <service>/<resource>: " + secureObjectContextId);
        }
        Map<String, Set<String>> decisions = data.getDecisions(serviceAndResource[0], serviceAndResource[1], context.getUserName());
        return null == decisions ? new HashMap<String, Set<String>>() : decisions;
    }

    public List<String> getAllowedPermissions(SsoAuthenticationContext context, String secureObjectContextId) {
        List<String> allowed = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> decision : getDecisions(context, secureObjectContextId).entrySet()) {
            if (!decision.getValue().contains("deny") && !decision.getValue().contains("false")) {
                allowed.add(decision.getKey());
            }
        }
        return allowed;
    }

    public boolean isAllGranted(SsoAuthenticationContext context, String secureObjectContextId, String requirements) {
        return getAllowedPermissions(context, secureObjectContextId).containsAll(Arrays.asList(requirements.split(",")));
    }

    public boolean isAnyGranted(SsoAuthenticationContext context, String secureObjectContextId, String requirements) {
        List<String> allowed = getAllowedPermissions(context, secureObjectContextId);
        for (String requirement : requirements.split(",")) {
            if (allowed.contains(requirement)) {
                return true;
            }
        }
        return false;
    }
}
