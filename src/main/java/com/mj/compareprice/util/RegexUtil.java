/*
 * Runs a regular expression over a page and returns its first capture group, either from every
 * match or from the first match only. Both methods compile the pattern again on each call. The
 * regex must contain a group, or group(1) throws.
 */
package com.mj.compareprice.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

	/** Group 1 of every match, in order. */
	public static List<String> findAll(String text, String regex) {
		List<String> found = new ArrayList<String>();
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			found.add(matcher.group(1));
		}
		return found;
	}

	/** Group 1 of the first match, or null when nothing matches. */
	public static String findFirst(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
