/*
 * Declares a single operation that turns any object into a string result.
 */
package com.telvetia.pushserver.rest.converter;

import com.telvetia.platform.exception.PlatformException;

public interface Converter {

	public String convert(Object data) throws PlatformException;
}
