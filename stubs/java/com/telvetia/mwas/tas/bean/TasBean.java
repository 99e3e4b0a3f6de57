// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): a part of a TAS message.
package com.telvetia.mwas.tas.bean;

import java.util.LinkedHashMap;

/**
 * Ordered fields of one message part. A value is text, a number, a TasBean or a collection of
 * TasBeans, and is written to the device as JSON in that form.
 */
public class TasBean extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public void setValue(String name, Object value) {
		put(name, value);
	}

	/**
	 * @return the field, or null when it is absent; a value that is not a type throws
	 *         ClassCastException
	 */
	public <T> T getValue(String name, Class<T> type) {
		return type.cast(get(name));
	}
}
