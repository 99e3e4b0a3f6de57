/*
 * Flattens stored messages into one PushItem per device entry. Message-level fields come from the
 * NPushItem, and device keys, flags, allowed payload keys and device UUID come from each
 * SingleMessage. Every channel status starts at READY. For example, one NPushItem with three
 * device entries yields three PushItems that share its id and message UUID but carry distinct
 * device UUIDs.
 */
package com.telvetia.pushserver.core.message;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.dto.PushItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NPushItemToPushItemConverter {
	/**
	 * Output keeps input order, and an empty input returns an empty list. The first item with no
	 * device entries aborts the whole call, so no partial result is returned.
	 */
	public static List <PushItem> convert (List<NPushItem> pushItems) throws PlatformException {
		Iterator<NPushItem> itr = pushItems.iterator();
		List<PushItem> pushItemList = new ArrayList<PushItem>();
		while( itr.hasNext()) {
			NPushItem item = itr.next();
			pushItemList.addAll(convert(item));
		}
		return pushItemList;
	}
	
	public static List <PushItem> convert (NPushItem pushItem) throws PlatformException {
		if( pushItem.getDeviceMessages().isEmpty()) {
			throw PlatformException.createException("There is an empty element for device messages in " + pushItem.getPushGroupKey());
		}
		
		Iterator<SingleMessage> itr = pushItem.getDeviceMessages().iterator();
		
		List<PushItem> pushItemList = new ArrayList<PushItem>();
		
		while(itr.hasNext()) {
			SingleMessage sMsg = itr.next();
			
			PushItem item = new PushItem();
			item.setId(pushItem.getId());
			item.setMessageUuid(pushItem.getMessageUuid());
			item.setDeviceMessageUuid(sMsg.getDeviceMessageUuid());
			item.setPushReceiver(pushItem.getPushReceiver());
			item.setPushGroupKey(pushItem.getPushGroupKey());
			item.setPpcPushKey(sMsg.getPpcPushKey());
			item.setGcmPushKey(sMsg.getGcmPushKey());
			item.setApnsPushKey(sMsg.getApnsPushKey());
			item.setToPpc(sMsg.getToPpc());
			item.setToGcm(sMsg.getToGcm());
			item.setToApns(sMsg.getToApns());
			item.setPayload(pushItem.getPayload());
			item.setAllowedApnsPayloadKey(sMsg.getAllowedApnsPayloadKey());
			item.setAllowedGcmPayloadKey(sMsg.getAllowedGcmPayloadKey());
			// Status values held on SingleMessage are not copied; each channel restarts at READY.
			item.setPpcPushStatus(PushStatus.READY.getCode());
			item.setGcmPushStatus(PushStatus.READY.getCode());
			item.setApnsPushStatus(PushStatus.READY.getCode());
			item.setGcmPushFailCount(0);
			item.setGcmPushFailCount(0);
			item.setApnsPushFailCount(0);
			item.setPpcBroadcastAction(pushItem.getPpcBroadcastAction());
			item.setPpcApplicationName(pushItem.getPpcApplicationName());
			item.setPpcApplicationPackageName(pushItem.getPpcApplicationPackageName());
			item.setPpcMode(pushItem.getPpcMode());
			
			pushItemList.add(item);
		}
		
		return pushItemList;
	}
}
