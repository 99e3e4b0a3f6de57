/*
 * Turns a flat JSON string into an APNs payload, copying only the keys permitted by a
 * comma-separated allow list or "*". Recognised keys, compared ignoring case, map to the alert,
 * localized alert key and arguments, sound, badge and content-available. Other keys go into the
 * custom dictionary when their value is a string, an integer or an array, and any other value type
 * is silently dropped. Disallowed keys are only logged at debug level.
 */
package com.telvetia.pushserver.service.converter;

import java.util.ArrayList;
import java.util.Iterator;

import javapns.notification.PushNotificationBigPayload;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApnsPayloadConverter implements PayloadConverter{
	
	private static final Logger logger = LoggerFactory.getLogger("apns");
	

	@Override
	public PushNotificationBigPayload convert(String payload, String allowedPayloadKey)
			throws JSONException {
		
		JSONObject json = new JSONObject(payload);
		ApnsNewsPushPayload apnsPayload = ApnsNewsPushPayload.getInstance();
		Iterator<String> keyIter = json.keys();
		while(keyIter.hasNext()){			
			String key = keyIter.next();		
			if(isAllowedKey(key, allowedPayloadKey)){
				
				// Matching ignores case, so "message", "Message" and "MESSAGE" all set the alert.
				if(key.equalsIgnoreCase("MESSAGE")){
					apnsPayload.addAlert((String) json.get(key));
				}else if(key.equalsIgnoreCase("MESSAGE-KEY")){
					apnsPayload.addCustomAlertLocKey((String) json.get(key));
				}else if(key.equalsIgnoreCase("MESSAGE-ARGS")){
					// A value that is not a JSON array throws ClassCastException here, which
					// escapes convert uncaught.
					JSONArray jsonArray = (JSONArray) json.get(key);
					ArrayList<Object> list = new ArrayList<Object>();
					if (jsonArray != null) { 
					   int len = jsonArray.length();
					   for (int i=0;i<len;i++){ 
						   list.add(jsonArray.get(i));
					   } 
					}
					apnsPayload.addCustomAlertLocArgs(list);
				}else if(key.equalsIgnoreCase("SOUND")){
					apnsPayload.addSound((String) json.get(key));
				}else if(key.equalsIgnoreCase("BADGE")){
					// The badge must be a JSON integer. A string such as "3" throws
					// ClassCastException.
					apnsPayload.addBadge((Integer) json.get(key));
				}else if(key.equalsIgnoreCase("CONTENT-AVAILABLE")){
					// The key's value is ignored: 0, false or 1 all set content-available to 1.
					apnsPayload.addContentAvailable();
				}else{
					// Values that are booleans, decimals or nested objects match none of these
					// branches and are dropped without a log line.
					if(json.get(key) instanceof String){
						apnsPayload.addCustomDictionary(key, (String) json.get(key));
					}else if(json.get(key) instanceof Integer){
						apnsPayload.addCustomDictionary(key, (Integer) json.get(key));
					}else if(json.get(key) instanceof JSONArray){
						JSONArray jsonArray = (JSONArray) json.get(key);
						ArrayList<Object> list = new ArrayList<Object>();
						if (jsonArray != null) { 
						   int len = jsonArray.length();
						   for (int i=0;i<len;i++){ 
							   list.add(jsonArray.get(i));
						   } 
						}
						apnsPayload.addCustomDictionary(key, list);
					}
				}								
			}else {
				logger.debug("Key["+key+"] is not allowed Apns Payload Key ");
			}
		}
		
		return apnsPayload;
	}

	
	private boolean isAllowedKey(String key, String allowedPayloadKey) {
		
		// "*" in any case admits every key. Otherwise "message,badge" admits "MESSAGE" and "Badge"
		// but not "sound". Tokens are not trimmed, so "message, badge" fails to match "badge".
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
