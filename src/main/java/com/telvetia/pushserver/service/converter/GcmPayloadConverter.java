/*
 * Builds a high-priority GCM Message from a flat JSON string, copying each allowed key whose value
 * is a string or an integer into the message data. Integers are stored as their decimal text,
 * while other value types and disallowed keys are only logged at debug level.
 */
package com.telvetia.pushserver.service.converter;

import com.google.android.gcm.server.Message;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GcmPayloadConverter implements PayloadConverter{
	
	private static final Logger logger = LoggerFactory.getLogger("gcm");
	

	@Override
	public Message convert(String payload, String allowedPayloadKey)
			throws JSONException {
		
		JSONObject json = new JSONObject(payload);
		// Priority is HIGH for every message, whatever the payload contains.
		Message.Builder messageBuilder = new Message.Builder().priority(Message.Priority.HIGH);
		Iterator<String> keyIter = json.keys();
		while(keyIter.hasNext()){			
			String key = keyIter.next();		
			if(isAllowedKey(key, allowedPayloadKey)){
				
				if(json.get(key) instanceof String){
					messageBuilder = messageBuilder.addData(key, (String) json.get(key));
				}else if(json.get(key) instanceof Integer){
					// GCM data values are strings, so an integer 5 is added as "5".
					messageBuilder = messageBuilder.addData(key, String.valueOf(json.get(key)));
				}else{
					// Booleans, decimals, arrays and nested objects are all skipped.
					logger.debug("Key["+key+"] is not String or Integer");
				}
			}else {
				logger.debug("Key["+key+"] is not allowed Gcm Payload Key ");
			}
		}
		
		return messageBuilder.build();
	}

	
	private boolean isAllowedKey(String key, String allowedPayloadKey) {
		
		// This is the same allow-list rule as the APNs converter: "*" in any case admits all keys,
		// and other lists are comma-split, compared ignoring case and not trimmed.
		if(allowedPayloadKey.equalsIgnoreCase("*")){
			return true;
		}else{
			String[] allowedKeys = StringUtils.split(allowedPayloadKey, ",");			
			for(int i=0; i<allowedKeys.length;i++){
				if(key.equalsIgnoreCase(allowedKeys[i])){
					return true;
				}
			}
			return false;
		}
		
	}
	
}
