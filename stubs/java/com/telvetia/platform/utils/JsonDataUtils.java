// Stand-in for the maker's platform library (com.telvetia.platform): JSON helpers.
package com.telvetia.platform.utils;

import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

public class JsonDataUtils {

	/**
	 * Parses JSON text strictly (RFC 4627).
	 *
	 * @return the parsed object, map or list
	 * @throws ParseException when the text is not JSON
	 */
	public static Object stringToJSON(String text) throws ParseException {
		return new JSONParser(JSONParser.MODE_RFC4627).parse(text);
	}
}
