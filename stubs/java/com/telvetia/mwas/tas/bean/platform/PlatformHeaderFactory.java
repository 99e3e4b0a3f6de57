// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): makes platform headers.
package com.telvetia.mwas.tas.bean.platform;

public class PlatformHeaderFactory {

	/**
	 * The JSON line format has a single header form, so every version gets a new, empty header.
	 */
	public static PlatformHeader getPlatformHeader(String version) {
		return new PlatformHeader();
	}
}
