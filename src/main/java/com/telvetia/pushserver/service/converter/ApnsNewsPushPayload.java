/*
 * Extends the javapns big payload so that the APNs "content-available" flag can be written into
 * its aps dictionary. The constructor looks up that dictionary once and keeps it for later writes.
 */
package com.telvetia.pushserver.service.converter;

import javapns.notification.PushNotificationBigPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APNS : contentAvailable 처리를 위한 payload  사용을 위하여  자체적으로  만든 클래스
 * 
 */
public class ApnsNewsPushPayload extends  PushNotificationBigPayload {
	private JSONObject apsDictionary;
	
	public static ApnsNewsPushPayload getInstance() {
		return new ApnsNewsPushPayload();
	}
	
	 /**
	  * Package-private, so code outside this package gets instances through getInstance(). A
	  * JSONException during setup is only printed.
	  */
	 ApnsNewsPushPayload() {
		try {
			JSONObject payload = getPayload();
			this.apsDictionary = payload.getJSONObject("aps");
			if (this.apsDictionary == null) {
				this.apsDictionary = new JSONObject();
				payload.put("aps", this.apsDictionary);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addContentAvailable() throws JSONException {
		addContentAvailable(1);
	}
	
	 public void addContentAvailable(int contentAvailable) throws JSONException {
		// The no-argument overload writes 1. Any other integer passed in is stored as given,
		// inside the aps dictionary.
		put("content-available", Integer.valueOf(contentAvailable), this.apsDictionary, true);
	}

}
