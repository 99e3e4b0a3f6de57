/*
 * Sends APNS pushes for PushItems that arrive as a Camel message body, as a queued PushItemList,
 * or from the resend map in PushServerContext. For each item, send reads the keystore, password
 * and production flag from runtime configuration under receiver-prefixed keys. It converts the
 * payload, pushes it with javapns, and turns the outcome or any exception into a numeric APNS
 * status. Whatever happens, handleStatus then decides from that status whether the item leaves the
 * resend map or goes back into it, and passes the item to the cache's DB agent. A scheduled task
 * resends every item still in the map.
 */
package com.telvetia.pushserver.service;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.config.RuntimeConfiguration;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.queue.item.PushItemList;
import com.telvetia.pushserver.service.converter.PayloadConverter;

import java.util.Iterator;
import java.util.List;

import javapns.Push;
import javapns.communication.exceptions.CommunicationException;
import javapns.communication.exceptions.KeystoreException;
import javapns.notification.PushNotificationBigPayload;
import javapns.notification.PushedNotification;
import javapns.notification.PushedNotifications;
import javapns.notification.ResponsePacket;

import javax.annotation.Resource;

import org.apache.camel.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component

public class ApnsPushService {
    private static final Logger LOGGER = LoggerFactory.getLogger("push");

    // APNS KeyStore Config
    private static final String APNS_KEY_STORE_DATA = "apns.keyStore.data";
    private static final String APNS_KEY_STORE_PASSWORD = "apns.keyStore.password";
    private static final String APNS_KEY_STORE_PRODUCTION = "apns.keyStore.production";
    
    @Autowired
    private RuntimeConfiguration rc;
    
    /**
     * Must produce PushNotificationBigPayload objects, since send casts the result to that type.
     */
    @Resource(name = "apnsPayloadConverter")
    private PayloadConverter converter;
    
    @Resource
    private PushServerContext context;
    
    @Resource
    private PushCache cache;
    
    /**
     * Unlike the QueueItem variant, this entry adds the batch size to the APNS message counter
     * before sending, and prints failures to stderr instead of logging them.
     */
    public void onMessageReceived(Message message) {
		LOGGER.info("----------------------------------------------------------------------------------------");
    	LOGGER.info(">>>>>>>>>> PUSH REQ [" + message.getExchange().getFromEndpoint() + "]");
    	List<PushItem> pushItemList = (List<PushItem>) message.getBody();
    	context.addApnsMessageCnt(pushItemList.size());
    	
    	for (PushItem pushItem : pushItemList) {
    		try {
				send(pushItem);
			} catch (PlatformException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * A PlatformException on one item is logged and the loop moves on to the next. The item must
     * be a PushItemList.
     */
    public void onMessageReceived(QueueItem item) throws PlatformException {
    	LOGGER.debug("QueueItem is received by ApnsPushService");
    	List<PushItem> pushItemList = ((PushItemList)item).getItemList();

    	for (PushItem pushItem : pushItemList) {
    		try {
				send(pushItem);
			} catch (PlatformException e) {
				LOGGER.error("ApnsPushService", e);
			}
    	}
    }

    /**
     * Errors are recorded as status codes, not thrown, and the finally block always routes the
     * item through handleStatus. The configuration keys are prefixed with the lower-cased
     * receiver, e.g. receiver "ABC" reads "abc.apns.keyStore.data".
     */
    private void send(PushItem pushItem) throws PlatformException {
		String keyOfKeyStoreData = new StringBuilder()
			.append(pushItem.getPushReceiver().toLowerCase())
			.append(".")
			.append(APNS_KEY_STORE_DATA)
			.toString();
		String keyOfKeyStorePassword = new StringBuilder()
			.append(pushItem.getPushReceiver().toLowerCase())
			.append(".")
			.append(APNS_KEY_STORE_PASSWORD)
			.toString();
		String keyOfKeyStoreProduction = new StringBuilder()
			.append(pushItem.getPushReceiver().toLowerCase())
			.append(".")
			.append(APNS_KEY_STORE_PRODUCTION)
			.toString();
		byte[] keyStoreData = null;
		String keyStorePassword = null;
		boolean keyStoreProduction = true;
		
		try {
			keyStoreData = rc.getValue(keyOfKeyStoreData, byte[].class);
			keyStorePassword = rc.getValue(keyOfKeyStorePassword, String.class);
			keyStoreProduction = rc.getValue(keyOfKeyStoreProduction, Boolean.class);
			PushNotificationBigPayload payload = (PushNotificationBigPayload)converter.convert(pushItem.getPayload(), pushItem.getAllowedApnsPayloadKey());
			
			JSONObject json = payload.getPayload();
			// The limit applies to the UTF-8 byte length, not the character count, so multibyte
			// text reaches it sooner. Going over it is caught below as an IllegalArgumentException
			// and gives status 2005.
			if (json.toString().getBytes("UTF-8").length > 2048)
				throw new IllegalArgumentException("APNS Payload exeeds 2048 bytes");
			
			LOGGER.debug("----------------------------------------------------------------------------------------");
			LOGGER.debug("Sending APNS PUSH");
			LOGGER.debug("----------------------------------------------------------------------------------------");
			LOGGER.debug("Request.PushReceiver : " + pushItem.getPushReceiver());
			LOGGER.debug("Request.PushKey : " + pushItem.getApnsPushKey());
			LOGGER.debug("Request.DeviceMessageUuid : " + pushItem.getDeviceMessageUuid());
			LOGGER.debug("Request.Payload : " + json.toString());
			// Only one device token is sent, so only the first pushed notification is inspected.
			PushedNotifications pns = Push.payload(payload, keyStoreData, keyStorePassword, keyStoreProduction, pushItem.getApnsPushKey());
			PushedNotification notification = pns.get(0);
			LOGGER.debug(pushItem.getPpcPushKey() + " send " + pushItem.getDeviceMessageUuid() + " : " + notification.isSuccessful());
			LOGGER.debug("Response.pushedNotification size : " + pns.size());
			LOGGER.debug("Response.isSuccessful : " + notification.isSuccessful());
			LOGGER.debug("Response.isTransmissionCompleted : " + notification.isTransmissionCompleted());
			
			// Reading the response message is guarded on its own, so a failure there is only
			// logged and does not change the push status.
			try {
				if (notification.getResponse() != null)
					LOGGER.info("Response.message : " + notification.getResponse().getMessage());
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}

			if (notification.isSuccessful()) {
				/* APNS push request succeeded */
				LOGGER.info("[PUSH][{APNS:SENT{UUID:" + pushItem.getTo() + "}{" + pushItem.getType() + "}}]" );
				pushItem.setApnsPushStatus(PushStatus.SUCCESS.getCode());
			}
			else {
				// push request failed
				ResponsePacket responsePacket = notification.getResponse();
				// Response statuses 1 to 8 map in order to codes 2006 to 2013, e.g. 3 gives 2008.
				// Any other status gives 2014. A failure with no response packet gives 2015 and
				// logs the notification's exception.
				if (responsePacket != null) {
    				switch(responsePacket.getStatus()) {
        		    case 1:
        		    	pushItem.setApnsPushStatus(2006);
        		        break;
        		    case 2:
        		    	pushItem.setApnsPushStatus(2007);
        		        break;
        		    case 3:
        		    	pushItem.setApnsPushStatus(2008);
        		    	break;
        		    case 4:
        		    	pushItem.setApnsPushStatus(2009);
        		    	break;
        		    case 5:
        		    	pushItem.setApnsPushStatus(2010);
        		    	break;
        		    case 6:
        		    	pushItem.setApnsPushStatus(2011);
        		    	break;
        		    case 7:
        		    	pushItem.setApnsPushStatus(2012);
        		    	break;
        		    case 8:
        		    	pushItem.setApnsPushStatus(2013);
        		    	break;
        		    default:
        		    	pushItem.setApnsPushStatus(2014);
        		    	break;
    				}
    			} else {
    				pushItem.setApnsPushStatus(2015);
    				LOGGER.error("apns push service", notification.getException());
    			}
			}
		} catch (NoSuchMessageException e) {
			LOGGER.error("NoSuchMessageException>>" + e.getMessage());
			pushItem.setApnsPushStatus(2001);
		} catch (KeystoreException e) {
			LOGGER.error("KeystoreException>>" + e.getMessage());
			pushItem.setApnsPushStatus(2002);
		} catch (JSONException e) {
			LOGGER.error("JSONException>>" + e.getMessage());
			pushItem.setApnsPushStatus(2003);
		} catch (CommunicationException e) {
			LOGGER.error("CommunicationException>>" + e.getMessage());
			pushItem.setApnsPushStatus(2004);
		} catch (IllegalArgumentException e) {
			LOGGER.error("IllegalArgumentException>>" + e.getMessage());
			pushItem.setApnsPushStatus(2005);
		} catch (Exception e) {
			LOGGER.error("apnsPushService", e);
			pushItem.setApnsPushStatus(2999);
		} finally {
			handleStatus(pushItem);
		}
    }
    
	/**
	 * Runs one second after the previous run finishes. Each pass resends every item currently in
	 * the resend map, and handleStatus removes each item or re-queues it.
	 */
	@Scheduled(fixedDelay=1000L)
	public void start() { // "fixedDelay=1000" means "after 1,000 ms."
		Iterator<PushItem> itr = context.getReSendAPNSMap().values().iterator();
    	while(itr.hasNext()) {
    		PushItem item = itr.next();
    		try {
    			send(item);
    		} catch (PlatformException e) {
    			LOGGER.error("apnsPushService", e);
    		}
    	}
    }
	
	/**
	 * An item stays in the map while its fail count is below the receiver's retry count minus one.
	 * With a retry count of 3, the fail count goes from 0 to 1 to 2 across two failed attempts,
	 * and the third failure drops the item, so it gets three attempts in all. Every outcome
	 * notifies the DB agent with the item's current state.
	 */
	private void handleStatus(PushItem pushItem) throws PlatformException {
		// Success or retries exhausted: drop from the resend list; otherwise queue it for another attempt

		if (pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode()) {
			context.removePushItemFromReSendAPNS(pushItem.getDeviceMessageUuid());
			cache.notifyToDBAgent(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
		} else if (pushItem.getApnsPushFailCount() < context.getApnsRetryCnt(pushItem.getPushReceiver()) - 1) {
			pushItem.setApnsPushFailCount(pushItem.getApnsPushFailCount() + 1);
    		context.putPushItemToReSendAPNS(pushItem.getDeviceMessageUuid(), pushItem);
    		cache.notifyToDBAgent(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
    	} else {
			context.removePushItemFromReSendAPNS(pushItem.getDeviceMessageUuid());
    		cache.notifyToDBAgent(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
    	}
	}
}
