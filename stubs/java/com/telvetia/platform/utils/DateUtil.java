// Stand-in for the maker's platform library (com.telvetia.platform): date helpers.
package com.telvetia.platform.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * @return the current time formatted with the SimpleDateFormat pattern
	 */
	public static String getCurrentTimeMilli(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
