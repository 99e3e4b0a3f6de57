/*
 * Common contract for turning a JSON payload string into a platform-specific push object, filtered
 * by an allowed-key list.
 */
package com.telvetia.pushserver.service.converter;

import org.json.JSONException;

public interface PayloadConverter {

	public Object convert(String payload, String allowedPayloadKey) throws JSONException;
	
}
