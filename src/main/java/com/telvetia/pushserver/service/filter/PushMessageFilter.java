/*
 * Tracks, per push key, which message UUIDs were stored recently and when, so later batches can be
 * checked against them or stripped of repeats. storeMessages records each item's UUID with the
 * current time in a per-key map. isDuplicateMessages and removeDuplicateMessages look batches up
 * against that map. removeItems sweeps every key, dropping UUIDs older than ten seconds and then
 * any keys left empty. Storing into a key and removing an emptied key both lock on the interned
 * push key string, so they never interleave for the same key.
 */
package com.telvetia.pushserver.service.filter;

import com.telvetia.pushserver.core.dto.PushItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PushMessageFilter {
	
	/**
	 * Maps each push key to a map from message UUID to the millisecond time it was stored. Both
	 * levels are concurrent maps, so lookups and the first sweep pass can run without the per-key
	 * lock.
	 */
	private Map<String, Map<String, Long>> STORE_MAP
											= new ConcurrentHashMap<String, Map<String, Long>>();
	
	private static final Logger logger = LoggerFactory.getLogger("ppc");
	
	public void storeMessages(String pushKey, List<PushItem> pushItems) {
		synchronized (pushKey.intern()) {
			Map<String, Long> itemMap = null;
			if (exist(pushKey)) {
				itemMap = STORE_MAP.get(pushKey);
				storeMessageId(itemMap, pushItems);
				STORE_MAP.put(pushKey, itemMap);
			} else {
				Map<String, Long> data = new ConcurrentHashMap<String, Long>();
				storeMessageId(data, pushItems);
				STORE_MAP.put(pushKey, data);
			}
		}
	}
	
	private void storeMessageId(Map<String, Long> data,  List<PushItem> pushItems) {
		Iterator<PushItem> pushItemItr = pushItems.iterator();
		PushItem item = null;
		while (pushItemItr.hasNext()) {
			item = pushItemItr.next();
			// A repeated UUID has its timestamp refreshed, which restarts its expiry window.
			data.put(item.getMessageUuid(), System.currentTimeMillis());
		}
	}
	
	private boolean exist(String pushKey) {
		return STORE_MAP.containsKey(pushKey);
	}
	
	public List<PushItem> removeDuplicateMessages (String pushKey, List<PushItem> pushList) {
		List<PushItem> itemList = new ArrayList<PushItem>();
		Map<String, Long> pushMap = STORE_MAP.get(pushKey);
		Iterator<PushItem> itr = pushList.iterator();
		PushItem item = null;
		
		while(itr.hasNext()) {
			item = itr.next();
			// Keeps only items whose UUID is not yet stored for this key, and preserves the order
			// of the input list.
			if (!pushMap.containsKey(item.getMessageUuid())) {
				itemList.add(item);
			} 
		}
		
		return itemList;
	}
	
	public boolean isDuplicateMessages (String pushKey, List<PushItem> pushList) {
		Map<String, Long> pushMap = STORE_MAP.get(pushKey);
		if(pushMap == null) {
			return false;
		}
		Iterator<PushItem> itr = pushList.iterator();
		PushItem item = null;
		boolean exist = false;
		while(itr.hasNext()) {
			item = itr.next();
			// The result is true if any one item in the batch is already stored, though the loop
			// still visits every item.
			if (pushMap.containsKey(item.getMessageUuid())) {
				exist = true;
			}
		}
		
		return exist;
	}
	
	public boolean removeItemsByPushKey(String pushKey) {
		Map<String, Long> pushMap = STORE_MAP.get(pushKey);
		if (pushMap == null) return true;
		Iterator<String> itr = pushMap.keySet().iterator();
		String messageId = "";
		long time = 0;
		
		while(itr.hasNext()) {
			messageId = itr.next();
			time = pushMap.get(messageId);
			// message ids expire 10 seconds after being stored
			if (System.currentTimeMillis() - time >= 10000) {
				pushMap.remove(messageId);
				logger.debug("removed message id : " + messageId);
			}
		}
		// True means nothing is left for this key, which also covers a key that had no map at all.
		if (pushMap.size() == 0) {
			return true;
		}else {
			return false;
		}
	}
	
	public void removeItems() {
		Iterator<String> itr = STORE_MAP.keySet().iterator();
		String pushKey = "";
		List<String> eliminatedKeys = new ArrayList<String>();
		while(itr.hasNext()) {
			pushKey = itr.next();
			if(removeItemsByPushKey(pushKey)) {
				eliminatedKeys.add(pushKey);
			}
		}
		// The first pass runs without a lock. This second pass locks each key and sweeps again, so
		// a storeMessages call that added ids in between keeps its key from being removed.
		Iterator<String> eliminatedItr = eliminatedKeys.iterator();
		while(eliminatedItr.hasNext()) {
			pushKey = eliminatedItr.next();
			synchronized (pushKey.intern()) {
				if (removeItemsByPushKey(pushKey)) STORE_MAP.remove(pushKey);
			}
		}
	}
	
	public void printItemList(String pushKey) {
		Map<String, Long> pushMap = STORE_MAP.get(pushKey);
		if (pushMap == null) {
			logger.debug("push map is null");
			return;
		}
		
		String messageId = null;
		Iterator<String> itr = pushMap.keySet().iterator();
		while(itr.hasNext()) {
			messageId = itr.next();
			logger.debug("push id : " + messageId);
		}
	}
	
	public int getStoredMessageSize() {
		return STORE_MAP.size();
	}
	
}
