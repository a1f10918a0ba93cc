/*
 * Covers WebUtils' domain rules: how a host name is cut into candidate domains, which suffixes
 * count as top-level domains, and what passes as a fully qualified domain name.
 */
package com.jaltatia.ems.mgmt.smgr.client.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class WebUtilsTest {

    @Test
    public void possibleDomainsStopAtTheTopLevelDomain() {
        // The trailing dot is dropped, and labels are removed from the left until the next cut
        // would leave a top-level domain; com.au counts as one, so host.com.au yields only itself.
        assertEquals(Arrays.asList("a.b.example.com", "b.example.com", "example.com"), WebUtils.extractPossibleDomains("a.b.example.com."));
        assertEquals(Arrays.asList("host.com.au"), WebUtils.extractPossibleDomains("host.com.au"));
        assertEquals(Arrays.asList("localhost"), WebUtils.extractPossibleDomains("localhost"));
    }

    @Test
    public void topLevelDomainsAreSingleLabelsOrRegisteredCountryPairs() {
        assertTrue(WebUtils.isTopLevelDomain("com"));
        assertTrue(WebUtils.isTopLevelDomain("org.uk"));
        // A two-label suffix passes only as a known country pair, so org.uk passes while acme.uk
        // and com.info fail; a.com.au fails even though its last two labels pass.
        assertFalse(WebUtils.isTopLevelDomain("acme.uk"));
        assertFalse(WebUtils.isTopLevelDomain("com.info"));
        assertFalse(WebUtils.isTopLevelDomain("a.com.au"));
    }

    @Test
    public void anFqdnHasALetterAndThreeLabels() {
        assertTrue(WebUtils.isValidFqdnFormat("host.example.com"));
        // Two labels are too few, and a dotted IPv4 address fails for having no letter.
        assertFalse(WebUtils.isValidFqdnFormat("host.com"));
        assertFalse(WebUtils.isValidFqdnFormat("10.0.0.1"));
    }
}
