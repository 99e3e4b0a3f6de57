/*
 * Declares a single operation that turns string data into a parsed object.
 */
package com.telvetia.pushserver.rest.parser;

import com.telvetia.platform.exception.PlatformException;

public interface Parser {
	public Object parse(String data) throws PlatformException;
}
