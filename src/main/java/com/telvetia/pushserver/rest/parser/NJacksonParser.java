/*
 * Reads a JSON array into a list of NPushItem objects with Jackson. Malformed or unmappable input
 * is logged and rethrown as a platform exception.
 */
package com.telvetia.pushserver.rest.parser;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.message.NPushItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NJacksonParser implements Parser {
	private static final Logger errLogger = LoggerFactory.getLogger("ERROR");

	@Override
	public List<NPushItem> parse(String data) throws PlatformException {
		// A new mapper is made for each call, so parses share no state.
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// The type reference keeps the element type, so each array element is bound to
			// NPushItem.
			return objectMapper.readValue(data, new TypeReference<List<NPushItem>>() {
			});
		} catch (Exception e) {
			errLogger.error("JacksonParser parse ", e);
			// Every failure is rethrown as the INTERFACE error with code 13002 and the cause
			// attached.
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.INTERFACE, (short) 13002,
					e);
		}
	}
}
