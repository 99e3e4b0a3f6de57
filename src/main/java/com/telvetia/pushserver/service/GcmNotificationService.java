package com.telvetia.pushserver.service;

import com.google.android.gcm.server.InvalidRequestException;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.config.RuntimeConfiguration;
import com.telvetia.pushserver.core.constant.DeviceOsType;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.service.converter.PayloadConverter;

import java.io.IOException;

import javax.annotation.Resource;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GcmNotificationService implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger("ppc");

	private static final String GCM_API_KEY = "gcm.apiKey";

	@Autowired
	private RuntimeConfiguration rc;

	@Resource(name = "gcmPayloadConverter")
	private PayloadConverter converter;
	
	@Resource
	private DatabaseMediator databaseMediator;
	
	private PushItem pushItem;
	
	public void setPushItem(PushItem pushItem) {
		this.pushItem = pushItem;
	}
	
	@Override
	public void run() {
		try {
			send(pushItem);
		} catch (PlatformException e) {
			LOGGER.error("GcmNotificationService", e);
		}
	}

	public void send(PushItem pushItem) throws PlatformException {
		// Example: receiver "AppA" gives "appa.gcm.apiKey". This runs outside the try, so a null
		// receiver escapes with no status set and no notice row.
		String keyOfGcmApiKey = new StringBuilder().append(pushItem.getPushReceiver().toLowerCase()).append(".")
				.append(GCM_API_KEY).toString();

		try {
			String gcmApiKey = rc.getValue(keyOfGcmApiKey, String.class);
			
			// With no API key nothing is sent. The status is 3017, and the finally block still
			// records the notice.
			if (gcmApiKey == null) {
				pushItem.setGcmPushStatus(3017);
			} else {
				Message payload = (Message)converter.convert(pushItem.getPayload(), pushItem.getAllowedGcmPayloadKey());
				String json = payload.toString();
				// This check counts characters of the message's string form, not bytes. Too large
				// ends as status 3004.
				if (json.length() > 4096) throw new IllegalArgumentException("Gcm Payload exceeds 4k bytes");
				Sender sender = new Sender(gcmApiKey);

				LOGGER.info("----------------------------------------------------------------------------------------");
				LOGGER.info("Sending GCM PUSH (Wake-Up)");
				LOGGER.info("----------------------------------------------------------------------------------------");
				LOGGER.info("REQUEST.PushReceiver : [" + pushItem.getPushReceiver() + "]");
				LOGGER.info("REQUEST.PrivatePushKey : [" + pushItem.getPpcPushKey() + "]");
				LOGGER.info("REQUEST.Param.GcmApiKey : [****]");
				LOGGER.info("REQUEST.Param.GcmPushKey : [" + pushItem.getGcmPushKey() + "]");
				LOGGER.info("REQUEST.Param.Payload : [" + json + "]");
				// The 5 is the retry count the GCM Sender uses before giving up.
				Result result = sender.send(payload, pushItem.getGcmPushKey(), 5);
				
				String messageId = result.getMessageId();
				// A message id means GCM accepted the push. A canonical id is only logged, and the
				// stored push key is left unchanged.
				if (messageId != null) {
					LOGGER.info(pushItem.getPpcPushKey() + " sent gcmKey(" + pushItem.getGcmPushKey() + ") : " + messageId);
				    pushItem.setGcmPushStatus(PushStatus.SUCCESS.getCode());
				    
					String canonicalRegId = result.getCanonicalRegistrationId();
				    if (canonicalRegId != null) {
				        // if the regId changed, replace the registrationId stored in your database
				        // with the canonicalRegId
				    	LOGGER.error(pushItem.getPpcPushKey() + " canonicalRegId " + canonicalRegId);
				    }
				} else {
					// Known error names map to 3005 to 3015. Any other name gives 3016.
					String error = result.getErrorCodeName();
					
				    if (error.equals("DeviceQuotaExceeded")) {
				        // Application has exceeded their device quota
				    	pushItem.setGcmPushStatus(3005);
				    } else if (error.equals("InternalServerError")) {
				        // Server error.
				    	pushItem.setGcmPushStatus(3006);
				    } else if (error.equals("InvalidRegistration")) {
				        // The registration ID is no longer valid.
				        // for example, when the user uninstalls or disables your application.
				        // In this case, you should remove this registration ID from your server database.
				    	pushItem.setGcmPushStatus(3007);
				    } else if (error.equals("InvalidTtl")) {
				        // The time to live value passed in the canonical message invalid.
				    	pushItem.setGcmPushStatus(3008);
				    } else if (error.equals("MessageTooBig")) {
				        // The payload size exceeded the limit (4kb).
				    	pushItem.setGcmPushStatus(3009);
				    } else if (error.equals("MismatchSenderId")) {
				        // The registration ID used with this message does not belong to the API key.
				    	pushItem.setGcmPushStatus(3010);
				    } else if (error.equals("MissingCollapseKey")) {
				        // If a message is sent to notify a class of message (like a message from a specific sender)
				        // rather than an isolated message, set a collapse key to ensure that you dont overwhelm
				        // your client with messages when you have many that are already collapsed.
				    	pushItem.setGcmPushStatus(3011);
				    } else if (error.equals("MissingRegistration")) {
				        // The registration ID is may be missing because it was not sent to the server.
				    	pushItem.setGcmPushStatus(3012);
				    } else if (error.equals("NotRegistered")) {
				        // If this status code is returned, you cannot send messages to this registration ID,
				        // so you can safely remove it from your database.
				        // In this case, you should remove this registration ID from your server database.
						LOGGER.error("Unregistered device: " + pushItem.getGcmPushKey());
				    	pushItem.setGcmPushStatus(3013);
				    } else if (error.equals("QuotaExceeded")) {
				        // Sender has exceeded their quota.
				    	pushItem.setGcmPushStatus(3014);
				    } else if (error.equals("Unavailable")) {
				        // Timeout. The server couldnt process the request in time.
				    	pushItem.setGcmPushStatus(3015);
				    } else {
				    	pushItem.setGcmPushStatus(3016);
				    }
				}
			}
		} catch (InvalidRequestException e) {
			// In the GCM library InvalidRequestException is an IOException, so this catch must
			// stay ahead of the IOException catch. 400 gives 3400, 401 gives 3401, and a 5xx code
			// gives 3000 + code (503 gives 3503). Anything else gives 3600.
			if(e.getHttpStatusCode() == 400) {
				pushItem.setGcmPushStatus(3400);
			} else if(e.getHttpStatusCode() == 401) {
				pushItem.setGcmPushStatus(3401);
			} else if(e.getHttpStatusCode() >= 500 
					&& e.getHttpStatusCode() <= 599) {
				pushItem.setGcmPushStatus(3000 + e.getHttpStatusCode());
			} else {
				pushItem.setGcmPushStatus(3600);
			}
		} catch (IOException e) {
			pushItem.setGcmPushStatus(3001);
		} catch (NoSuchMessageException e) {
			pushItem.setGcmPushStatus(3002);
		} catch (JSONException e) {
			pushItem.setGcmPushStatus(3003);
		} catch (IllegalArgumentException e) {
			pushItem.setGcmPushStatus(3004);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			pushItem.setGcmPushStatus(3999);
		} finally {
			LOGGER.info(pushItem.getPpcPushKey() + "] : status ("+ pushItem.getGcmPushStatus() +")");
			// A notice row is written for every outcome caught here, always with the Android
			// device type.
			databaseMediator.makeNotiMessage(pushItem, DeviceOsType.Android.getCode(), pushItem.getGcmPushKey());
		}
	}

}
