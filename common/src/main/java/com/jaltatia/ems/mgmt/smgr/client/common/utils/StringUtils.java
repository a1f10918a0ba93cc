package com.jaltatia.ems.mgmt.smgr.client.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StringUtils {

	/**
	 * Method checks if a String is not null and has length > 0.
	 *
	 * @param str
	 *            to be verified
	 * @return true if str is not null and has length > 0
	 */
	public static boolean hasText(final String str) {
		return (null != str && str.length() > 0);
	}

	/**
	 * Convert a comma delimited list (e.g., a row from a CSV file) into a
	 * collection. Empty elements are skipped; order and duplicates are kept.
	 * 
	 * @param s
	 *            the input String
	 * @return the corresponding Collection
	 */
	public static Collection<String> commaDelimitedStringToCollection(final String s) {
		// Validate.notEmpty rejects an empty input here, while the private helper itself accepts
		// any non-null string.
		Validate.notEmpty(s);
		return delimitedStringToCollection(s, ",");
	}

	/**
	 * Convert a delimited list (e.g., a row from a CSV file) into a
	 * collection. Empty elements are skipped; order and duplicates are kept.
	 * 
	 * @param s
	 *            the input String
	 * @param delimiter
	 *            the regular expression separating the elements
	 * @return the corresponding Collection
	 */
	private static Collection<String> delimitedStringToCollection(final String s, final String delimiter) {
		final List<String> c = new ArrayList<String>();
		// The delimiter is a regular expression, so characters such as "." or "|" must be escaped
		// by the caller; split also drops trailing empty strings, so "a,,b," gives [a, b].
		final String[] array = s.split(delimiter);
		for (final String str : array) {
			if (StringUtils.hasText(str)) {
				c.add(str);
			}
		}
		return c;
	}

	/**
	 * Convert a list into a comma separated String
	 * 
	 * @param list
	 *            the input data
	 * @return the corresponding String
	 */
	public static String listToCommaSeparatedString(final List<String> list) {
		Validate.notNull(list);
		final StringBuilder sb = new StringBuilder();
		// The elements are not quoted or escaped, so an element containing a comma cannot be
		// recovered by splitting the result.
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * Split a String at the first occurrence of the delimiter. Does not include
	 * the delimiter in the result.
	 * 
	 * @param toSplit
	 *            the string to split
	 * @param delimiter
	 *            to split the string up with
	 * @return a two element array with index 0 being before the delimiter, and
	 *         index 1 being after the delimiter (neither element includes the
	 *         delimiter); or <code>null</code> if the delimiter wasn't found.
	 */
	public static String[] split(final String toSplit, final String delimiter) {
		// A null or empty input or delimiter returns null, the same result as a delimiter that is
		// not found.
		if (!hasLength(toSplit) || !hasLength(delimiter)) {
			return null;
		}
		final int offset = toSplit.indexOf(delimiter);
		if (offset < 0) {
			return null;
		}

		// For "a=b=c" with "=", only the first delimiter counts, giving ["a", "b=c"].
		final String beforeDelimiter = toSplit.substring(0, offset);
		final String afterDelimiter = toSplit.substring(offset + delimiter.length());

		return new String[] { beforeDelimiter, afterDelimiter };
	}

	/**
	 * Method checks if a String is not null and has length > 0.
	 *
	 * @param str
	 *            to be verified
	 * @return true if str is not null and has length > 0
	 */
	private static boolean hasLength(final String str) {
		return (str != null && str.length() > 0);
	}

	/**
	 * Replace all tokens within the supplied <code>template</code>. The
	 * supplied <code>tokens</code> map should include a <code>(key, value)</code> for each token that is to be replaced within the supplied <code>template</code>; and only those
	 * tokens.
	 *
	 * @param template
	 *            to process; cannot be <code>null</code> or invalid.
	 * @param tokens
	 *            to be substituted within the supplied <code>template</code>; cannot be <code>null</code>.
	 * @return the template with all tokens substituted
	 */
	public static String replaceAllTokens(final String template, final Map<String, String> tokens) {
		String string = template;

		String var = "";
		final String startDelim = "${";
		final String endDelim = "}";
		int lastIndex = template.lastIndexOf(startDelim);
		int start = template.indexOf(startDelim);
		int end = start == -1 ? -1 : template.indexOf(endDelim, start);
		// The loop rescans from the beginning after each replacement, so "${a}-${b}" with a=1, b=2
		// needs two passes and yields "1-2".
		while (start != -1 && start <= lastIndex) {
			// end is the first "}" after start, so a "${" with no closing brace gives end = -1 and
			// substring throws an exception.
			var = string.substring((start + startDelim.length()), end);
			if (!tokens.containsKey(var)) {
				// Every placeholder must have a key, including those produced by earlier
				// substitutions; a null value fails in replace instead.
				throw new IllegalArgumentException("Supplied tokens does not contain the variable: " + var);
			}
			// substitute data...
			string = string.replace(startDelim + var + endDelim, tokens.get(var));
			start = string.indexOf(startDelim);
			end = start == -1 ? -1 : string.indexOf(endDelim, start);
			lastIndex = string.lastIndexOf(startDelim);
		}
		return string;
	}

}
