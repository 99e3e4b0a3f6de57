// Stand-in for the maker's platform library (com.telvetia.platform): unique identifiers.
package com.telvetia.platform.utils;

import java.util.UUID;

public class UniqueID {

	/**
	 * @return a random UUID in its dashed text form
	 */
	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
