/*
 * Checks how SsoUtils lists the cookie domains for a host and how it recognises top-level domains.
 */
package com.jaltatia.ems.mgmt.quantum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SsoUtilsTest {

    private final SsoUtils ssoUtils = new SsoUtils();

    @Test
    public void cookieDomainsRunFromTheHostToTheDomainBelowTheTopLevel() {
        // The trailing dot is dropped, and the list runs from the full host down to "example.com".
        // The top-level "com" is left out.
        assertEquals(Arrays.asList("sso.corp.example.com", "corp.example.com", "example.com"),
                ssoUtils.getPossibleCookieDomains("sso.corp.example.com."));
        // A single-label host gives just itself.
        assertEquals(Arrays.asList("localhost"), ssoUtils.getPossibleCookieDomains("localhost"));
        assertTrue(ssoUtils.isTopLevelDomain("co"));
        assertTrue(ssoUtils.isTopLevelDomain("net.nz"));
        // "net.nz" counts as top-level but "corp.nz" does not, so the rule goes by known suffixes,
        // not by label count.
        assertFalse(ssoUtils.isTopLevelDomain("corp.nz"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aDomainCannotStartWithADot() {
        ssoUtils.isTopLevelDomain(".example.com");
    }
}
