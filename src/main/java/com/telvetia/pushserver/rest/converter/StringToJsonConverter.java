/*
 * Writes a value as a JSON string literal with Jackson. Any failure is logged and rethrown as a
 * platform exception.
 */
package com.telvetia.pushserver.rest.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringToJsonConverter implements Converter {
	private static final Logger errLogger = LoggerFactory.getLogger("ERROR");

	@Override
	public String convert(Object o) throws PlatformException {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// Bound to String as the root type, the writer quotes and escapes the text, so abc
			// becomes "abc" with the quotes.
			ObjectWriter writer = objectMapper.writerWithType(new TypeReference<String>() {
			});
			return writer.writeValueAsString(o);
		} catch (Exception e) {
			errLogger.error("push keys to json converter", e);
			// Any exception is rethrown as the CONVERT error with code 13003 and the cause
			// attached.
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CONVERT,
					(short) 13003, e);
		}
	}
}
