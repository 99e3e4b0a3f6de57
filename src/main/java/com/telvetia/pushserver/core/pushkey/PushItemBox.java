package com.telvetia.pushserver.core.pushkey;

import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.dto.PushItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-push-key holding area for messages as they move between delivery states. An id leaves
 * pushItems once it enters the holding, etc or session-not-found container.
 */
public class PushItemBox {
	private static final Logger LOGGER = LoggerFactory.getLogger("cache");

	private String pushKey;

	/**
	 * 아직 세션을 찾지 못한 메시지들
	 */
	private Map<String, PushItem> pushItems = new ConcurrentHashMap<String, PushItem>();

	/**
	 * 세션 검색 쓰레드에 의해 매핑된 세션이 있고 전송되지 않은 메시지들 아직 전송되지 않은 상태이기 때문에 정상적인
	 * 연결해제등의 사유로 인해 발생할 경우 재전송되어야 한다.
	 */
	private Queue<PushItem> sentPushItemQueue = new ConcurrentLinkedQueue<PushItem>();

	/**
	 * 전송 타임아웃이 발생된 메시지들
	 */
	private Queue<PushItem> etcPushItemQueue = new ConcurrentLinkedQueue<PushItem>();

	/**
	 * 전송할 세션을 찾지 못하여 전송하지 못한 PUSH ITEM.
	 */
	private Map<String, PushItem> sessionNotFoundPushItems = Collections.synchronizedMap(new LinkedHashMap<String, PushItem>());

	/**
	 * 전송이 완료된 상태이기 때문에 동일항 메시지를 받은 경우 메모리 저장소에서 삭제만하면 된다.
	 */
	private Map<String, PushItem> sentPushItems = new ConcurrentHashMap<String, PushItem>();

	public PushItemBox(String pushKey) {
		this.pushKey = pushKey;
	}

	/**
	 * 이미 전송할 메시지가 있는 경우 전송할 수 없다.
	 * 
	 * @param pushItem
	 */
	public void putPushItem(PushItem pushItem) {
		// A message id that is already waiting is ignored, so the first PushItem stored for an id
		// is kept.
		if (pushItems.containsKey(pushItem.getDeviceMessageUuid()))
			return;

		// Caps waiting messages at 100. ConcurrentHashMap iteration order is not insertion order,
		// so the evicted entry is whichever key the iterator yields first, not necessarily the
		// oldest.
		if (pushItems.size() >= 100)
			removePushItem(pushItems.keySet().iterator().next());

		pushItems.put(pushItem.getDeviceMessageUuid(), pushItem);
		LOGGER.debug("[PUSH_ITEM_BOX][PUSH_ITEMS.PUT][" + pushItem.getDeviceMessageUuid() + "]");
	}

	/**
	 * 전송되지 않은 상태의 메시지를 가져오고 전송 완료 목록에 등록한다.
	 * 
	 * @return
	 */
	public List<PushItem> getPushItemsInNotSentStatus() {
		List<PushItem> pushItems = new ArrayList<PushItem>();

		// Iterating a synchronizedMap view requires holding the map's own lock. Without it a
		// concurrent put or remove can throw ConcurrentModificationException.
		synchronized (sessionNotFoundPushItems) {
			for (PushItem pushItem : sessionNotFoundPushItems.values()) {
				// Only items with a non-zero status that are not yet marked sent are returned.
				// They stay in sessionNotFoundPushItems, and marking them sent keeps the next call
				// from returning them again.
				if (pushItem.getPpcPushStatus() != PushStatus.SUCCESS.getCode() && !existInSentMessages(pushItem.getDeviceMessageUuid())) {
					pushItems.add(pushItem);
					putSentMessages(pushItem.getDeviceMessageUuid(), pushItem);
				}
			}
		}
		// Holding messages come before timed-out ones in the result.
		pushItems.addAll(toPushItemsInNotSentStatus(sentPushItemQueue));
		pushItems.addAll(toPushItemsInNotSentStatus(etcPushItemQueue));

		return pushItems;
	}

	/**
	 * 보낼수 있는 세션이 있으나 전송되지 않은 유보 메시지들을 저장한다.
	 * 
	 * @param pushItem
	 */
	public void putSentHoldingMessages(PushItem pushItem) {
		// The item is added before it is removed from pushItems, so the message is never absent
		// from both.
		sentPushItemQueue.add(pushItem);
		LOGGER.debug("[PUSH_ITEM_BOX][SENT_PUSH_ITEM_QUEUE.ADD][" + pushItem.getDeviceMessageUuid() + "]");
		removePushItemForOrginMessage(pushItem.getDeviceMessageUuid());
	}

	/**
	 * 전송중 타임아웃 등으로 잠시 저장되하는 과정에서만 유지되는 메시지들을 저장한다.
	 * 
	 * @param pushItem
	 */
	public void putEtcMessages(PushItem pushItem) {
		etcPushItemQueue.add(pushItem);
		LOGGER.debug("[PUSH_ITEM_BOX][ETC_PUSH_ITEM_QUEUE.ADD][" + pushItem.getDeviceMessageUuid() + "]");
		removePushItemForOrginMessage(pushItem.getDeviceMessageUuid());
	}

	/**
	 * 전송할 세션을 찾지 못한 메시지를 저장한다.
	 * 
	 * @param pushItem
	 */
	public void putSessionNotSearchedMessages(PushItem pushItem) {
		// A duplicate returns here, before the pushItems entry for that id is removed.
		if (sessionNotFoundPushItems.containsKey(pushItem.getDeviceMessageUuid()))
			return;

		// The backing LinkedHashMap keeps insertion order, so the first key is the oldest entry,
		// and evicting it keeps at most 100. The key is read under the lock and removed
		// afterwards.
		if (sessionNotFoundPushItems.size() >= 100) {
			String deviceMessageUuid;
			synchronized (sessionNotFoundPushItems) {
				deviceMessageUuid = sessionNotFoundPushItems.keySet().iterator().next();
			}
			removeSessionNotFoundPushItem(deviceMessageUuid);
		}

		sessionNotFoundPushItems.put(pushItem.getDeviceMessageUuid(), pushItem);
		LOGGER.debug("[PUSH_ITEM_BOX][SESSION_NOT_FOUND_PUSH_ITEMS.PUT][" + pushItem.getDeviceMessageUuid() + "]");
		removePushItemForOrginMessage(pushItem.getDeviceMessageUuid());
	}

	/**
	 * 세션을 찾지 못한 메시지 목록에 deviceMessageUuid가 존재하는지 반환한다.
	 * 
	 * @param deviceMessageUuid
	 */
	public boolean existInSessionNotSearchedMessages(String deviceMessageUuid) {
		return sessionNotFoundPushItems.containsKey(deviceMessageUuid);
	}

	/**
	 * 전송 유보 메시지와 기타 메시지를 반환
	 * 
	 * @return
	 */
	public List<PushItem> getHoldingAndEtcMessages() {
		// Drains both queues completely, holding messages first. Unlike
		// getPushItemsInNotSentStatus, nothing is filtered or marked sent.
		List<PushItem> messages = getQueueItems(sentPushItemQueue);
		messages.addAll(getQueueItems(etcPushItemQueue));
		return messages;
	}

	/**
	 * Polls at most the size seen at entry, so items added during the drain wait for the next
	 * call. Polled items that are not returned (status 0 or already sent) are dropped, not put
	 * back. poll may return null if another thread emptied the queue first.
	 */
	private List<PushItem> toPushItemsInNotSentStatus(Queue<PushItem> items) {
		List<PushItem> temp = new ArrayList<PushItem>();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			PushItem pushItem = items.poll();
			if (pushItem != null && pushItem.getPpcPushStatus() != PushStatus.SUCCESS.getCode() && !existInSentMessages(pushItem.getDeviceMessageUuid())) {
				temp.add(pushItem);
				putSentMessages(pushItem.getDeviceMessageUuid(), pushItem);
			}
		}
		return temp;
	}

	private List<PushItem> getQueueItems(Queue<PushItem> items) {
		List<PushItem> temp = new ArrayList<PushItem>();
		while (!items.isEmpty()) {
			PushItem pushItem = items.poll();
			if (pushItem != null)
				temp.add(pushItem);
		}
		return temp;
	}

	public void putSentMessages(String deviceMessageUuid, PushItem pushItem) {
		sentPushItems.put(deviceMessageUuid, pushItem);
		LOGGER.debug("[PUSH_ITEM_BOX][SENT_PUSH_ITEMS.PUT][" + deviceMessageUuid + "]");
	}

	public void putSentMessages(List<PushItem> items) {
		for (PushItem pushItem : items) {
			sentPushItems.put(pushItem.getDeviceMessageUuid(), pushItem);
			LOGGER.debug("[PUSH_ITEM_BOX][SENT_PUSH_ITEMS.PUT][" + pushItem.getDeviceMessageUuid() + "]");
		}
	}

	/**
	 * devicemessageuuid가 전송이 완료된 큐에 존재하는지 조사하여 반환한다.
	 * 
	 * @param deviceMessageUuid
	 * @return
	 */
	public boolean existInSentMessages(String deviceMessageUuid) {
		if (sentPushItems != null)
			return sentPushItems.containsKey(deviceMessageUuid);
		else
			return false;
	}

	/**
	 * Clears the map in place, so other threads and references taken earlier through
	 * getSentPushItems see it emptied.
	 */
	public void clearSentPushItems() {
		sentPushItems.clear();
	}

	/**
	 * Removes the id from every container except sentPushItems, so existInSentMessages still
	 * reports it afterwards. In each queue only the first matching item is removed.
	 */
	public void removeAll(String deviceMessageUuid) {
		PushItem pushItem = pushItems.get(deviceMessageUuid);
		if (pushItem != null)
			removePushItem(deviceMessageUuid);

		if (!sentPushItemQueue.isEmpty())
			removePushItemForSentHoldMessages(deviceMessageUuid);

		if (!etcPushItemQueue.isEmpty())
			removeEtcPushItemQueue(deviceMessageUuid);

		pushItem = sessionNotFoundPushItems.get(deviceMessageUuid);
		if (pushItem != null)
			removeSessionNotFoundPushItem(deviceMessageUuid);
	}

	private void removeSessionNotFoundPushItem(String deviceMessageUuid) {
		PushItem pushItem = sessionNotFoundPushItems.get(deviceMessageUuid);
		if (pushItem == null)
			return;

		sessionNotFoundPushItems.remove(deviceMessageUuid);
		LOGGER.debug("[PUSH_ITEM_BOX][SESSION_NOT_FOUND_PUSH_ITEMS.REMOVE][" + deviceMessageUuid + "]");
	}

	private void removePushItem(String deviceMessageUuid) {
		PushItem pushItem = pushItems.get(deviceMessageUuid);
		if (pushItem == null)
			return;

		pushItems.remove(deviceMessageUuid);
		LOGGER.debug("[PUSH_ITEM_BOX][PUSH_ITEMS.REMOVE][" + deviceMessageUuid + "]");
	}

	/**
	 * 타임아웃 발생된 큐에서 해당 메시지를 찾아서 제거한다.
	 * 
	 * @param deviceMessageUuid
	 */
	private void removeEtcPushItemQueue(String deviceMessageUuid) {
		Iterator<PushItem> iter = etcPushItemQueue.iterator();
		while (iter.hasNext()) {
			PushItem pushItem = iter.next();
			if (deviceMessageUuid.equals(pushItem.getDeviceMessageUuid())) {
				iter.remove();
				LOGGER.debug("[PUSH_ITEM_BOX][ETC_PUSH_ITEM_QUEUE.REMOVE][" + deviceMessageUuid + "]");
				break;
			}
		}
	}

	/**
	 * 전송 유보 큐에서 deviceMessageUuid를 찾아서 제거한다.
	 * 
	 * @param deviceMessageUuid
	 */
	private void removePushItemForSentHoldMessages(String deviceMessageUuid) {
		Iterator<PushItem> itr = sentPushItemQueue.iterator();
		while (itr.hasNext()) {
			PushItem pushItem = itr.next();
			if (deviceMessageUuid.equals(pushItem.getDeviceMessageUuid())) {
				itr.remove();
				LOGGER.debug("[PUSH_ITEM_BOX][SENT_PUSH_ITEM_QUEUE.REMOVE][" + deviceMessageUuid + "]");
				break;
			}
		}
	}

	/**
	 * Unlike removePushItem, this logs the removal even when the id is absent.
	 */
	private void removePushItemForOrginMessage(String deviceMessageUuid) {
		pushItems.remove(deviceMessageUuid);
		LOGGER.debug("[PUSH_ITEM_BOX][PUSH_ITEMS.REMOVE][" + deviceMessageUuid + "]");
	}

	public String getPushKey() {
		return pushKey;
	}

	public Map<String, PushItem> getPushItems() {
		return pushItems;
	}

	public Queue<PushItem> getSentPushItemQueue() {
		return sentPushItemQueue;
	}

	public Queue<PushItem> getEtcPushItemQueue() {
		return etcPushItemQueue;
	}

	public Map<String, PushItem> getSessionNotFoundPushItems() {
		return sessionNotFoundPushItems;
	}

	public Map<String, PushItem> getSentPushItems() {
		return sentPushItems;
	}
}
