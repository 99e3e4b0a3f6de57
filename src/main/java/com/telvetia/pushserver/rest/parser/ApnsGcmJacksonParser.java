/*
 * Reads a JSON array into a list of PushKeyItem objects with Jackson. Malformed or unmappable
 * input is logged and rethrown as a platform exception.
 */
package com.telvetia.pushserver.rest.parser;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.key.PushKeyItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApnsGcmJacksonParser implements Parser {
	private static final Logger errLogger = LoggerFactory.getLogger("ERROR");

	@Override
	public List<PushKeyItem> parse(String data) throws PlatformException {
		// A new mapper is built on every call, so parses share no state.
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// The type reference keeps the element type, so each array element is bound to
			// PushKeyItem rather than to a generic map.
			return objectMapper.readValue(data, new TypeReference<List<PushKeyItem>>() {
			});
		} catch (Exception e) {
			errLogger.error("JacksonParser parse ", e);
			// Any failure becomes the INTERFACE error with code 13002, keeping the cause.
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.INTERFACE, (short) 13002,
					e);
		}
	}
}
