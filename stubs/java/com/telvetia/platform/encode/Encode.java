// Stand-in for the maker's platform library (com.telvetia.platform): one-way text encoder.
package com.telvetia.platform.encode;

public interface Encode {

	/**
	 * @return hex digest of first followed by second
	 */
	String encode(String first, String second);
}
