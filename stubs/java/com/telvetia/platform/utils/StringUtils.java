// Stand-in for the maker's platform library (com.telvetia.platform): string helpers.
package com.telvetia.platform.utils;

public class StringUtils {

	/**
	 * @return dflt when value is null or its text is empty, otherwise value's text
	 */
	public static String defaultIfEmpty(Object value, String dflt) {
		String text = value == null ? "" : value.toString();
		return text.isEmpty() ? dflt : text;
	}
}
