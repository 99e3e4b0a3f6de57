/*
 * Serializes a list of string-keyed maps to a JSON string with Jackson. Any failure is logged and
 * rethrown as a platform exception.
 */
package com.telvetia.pushserver.rest.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListMapToJsonConverter implements Converter {
	private static final Logger errLogger = LoggerFactory.getLogger("ERROR");

	@Override
	public String convert(Object o) throws PlatformException {
		// A new mapper is built on every call, so calls share no mapper state.
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// The writer is bound to the declared list-of-maps type, so serialization follows that
			// root type rather than the argument's runtime class.
			ObjectWriter writer = objectMapper.writerWithType(new TypeReference<List<Map<String, Object>>>() {
			});
			return writer.writeValueAsString(o);
		} catch (Exception e) {
			errLogger.error("push keys to json converter", e);
			// Every caught exception becomes the CONVERT error with code 13003, and the cause is
			// kept.
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CONVERT,
					(short) 13003, e);
		}
	}
}
