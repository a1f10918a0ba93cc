/*
 * Pins StringUtils' splitting, comma-list and token-replacement helpers on small inputs, including
 * the empty and missing cases that make them return null or throw.
 */
package com.jaltatia.ems.mgmt.smgr.client.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void splitsAtTheFirstDelimiterOnly() {
        // Only the first '=' splits, so the second part may still contain '='; with no delimiter
        // the result is null, not a one-element array.
        assertArrayEquals(new String[] {"a", "b=c"}, StringUtils.split("a=b=c", "="));
        assertNull(StringUtils.split("abc", "="));
        assertNull(StringUtils.split("", "="));
    }

    @Test
    public void commaListsSkipEmptyElementsAndRefuseEmptyInput() {
        // Empty elements between or after commas are dropped, but duplicates are kept in order, so
        // "a,,b,a," gives a, b, a.
        assertEquals(Arrays.asList("a", "b", "a"), StringUtils.commaDelimitedStringToCollection("a,,b,a,"));
        assertEquals("a,b", StringUtils.listToCommaSeparatedString(Arrays.asList("a", "b")));
        try {
            StringUtils.commaDelimitedStringToCollection("");
            fail("empty input");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void replacesEveryTokenAndRefusesAMissingOne() {
        Map<String, String> tokens = new HashMap<String, String>();
        tokens.put("a", "1");
        tokens.put("b", "${a}2");
        // The ${a} inside b's value is expanded too, so ${b} ends as 12; every ${a} is replaced,
        // not just the first, giving 1-12-1.
        assertEquals("1-12-1", StringUtils.replaceAllTokens("${a}-${b}-${a}", tokens));
        try {
            // A variable with no entry in the map fails the whole call, and the message names that
            // variable.
            StringUtils.replaceAllTokens("${a}${c}", tokens);
            fail("token c is missing");
        } catch (IllegalArgumentException e) {
            assertEquals("Supplied tokens does not contain the variable: c", e.getMessage());
        }
    }
}
