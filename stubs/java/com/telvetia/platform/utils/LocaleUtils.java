// Stand-in for the maker's platform library (com.telvetia.platform): locale helpers.
package com.telvetia.platform.utils;

import java.util.Locale;

public class LocaleUtils {

	/**
	 * @param locale "lang_COUNTRY", e.g. "ko_KR", or just "lang"
	 */
	public static Locale getPmsLocale(String locale) {
		String[] parts = locale.split("_", 2);
		return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}
}
