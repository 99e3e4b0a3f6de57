package com.telvetia.pushserver.db;

import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.PushStatus;
import com.telvetia.pushserver.core.message.Item;
import com.telvetia.pushserver.core.message.MessagePushItem;
import com.telvetia.pushserver.core.message.MessageType;
import com.telvetia.pushserver.db.queue.MessageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * <pre>
 * 개인화 푸시 DB Agent가 DB에 Insert 시 Insert/Update 판단을 위한 매니저 클래스.
 *
 * </pre>
 *
 */
@Component
public class PushMessageDatabaseManager {
  @Resource
  private PushCache pushCache;

  public PushMessageDatabaseManager() {}

  /**
   * 개인화 푸시 DB Agent가 데이터를 Update 또는 Insert 판단을 위한 메소드
   * 
   * @param queueItems List of Queue for Database Item
   * @return Map of List 개인화 푸시 메시지와 푸시 메시지 History를 한번에 return.
   * @throws Exception 캐시 처리 중 오류 발생
   */
  public Map<String, List<Item>> decide(QueueItem[] queueItems) throws Exception {
    // Every queue item must be a MessageItem or the cast below throws. Items whose cache entry is
    // gone add nothing, so the lists can be shorter than the input. All four lists are always in
    // the result, possibly empty.
    List<Item> insertList = new ArrayList<>();
    List<Item> insertMList = new ArrayList<>();
    List<Item> updateList = new ArrayList<>();
    List<Item> historyList = new ArrayList<>();

    for (int i = 0; i < queueItems.length; i++) {
      MessageItem messageItem = (MessageItem) queueItems[i];
      String messageUuid = messageItem.getMessageUuid();

      // Any other message type, including null, is handled as a message push item.
      if (MessageType.PushItem.equals(messageItem.getMessageType())) { // PushItem일때
        handlePushItem(insertList, updateList, historyList, messageUuid);
      } else { // MessagePushItem일때
        handleMessagePushItem(insertMList, historyList, messageUuid);
      }
    }

    // Callers look up the lists by these exact keys. History holds status entries from both item
    // kinds in processing order.
    Map<String, List<Item>> temp = new HashMap<>();
    temp.put("insert", insertList);
    temp.put("insertMessagePushList", insertMList);
    temp.put("update", updateList);
    temp.put("history", historyList);

    return temp;
  }

  /**
   * 푸시 메시지의 Item List 를 처리하는 메소드
   *
   * @param insertList PushItem Insert List
   * @param updateList PushItem Update List
   * @param historyList PushItem History List
   * @param deviceMessageUuid PushItem Uuid
   *
   */
  private void handlePushItem(List<Item> insertList, List<Item> updateList, List<Item> historyList,
      String deviceMessageUuid) throws PlatformException {
    // The entry is read without removing it. A missing entry means the item has already left the
    // cache, so it is skipped.
    PushItem pushItem = (PushItem) pushCache.get(CacheType.PUSH_ITEM_CACHE, deviceMessageUuid);

    if (pushItem == null) {
      return;
    }

    synchronized (pushItem) { // get 할때 동기화.
      pushItem.setLogQueue(false);
      // Marking the item as inserting on the shared cached object means a later batch routes the
      // same item to update. It is not put on an insert list again while the flag stays set.
      if (pushItem.isNPushItem() || pushItem.isInserted() || pushItem.isInserting()) {
        updateList.add(pushItem);
        makePushItemHistory(historyList, pushItem); // 히스토리 list에 넣기.
      } else {
        pushItem.setInserting(true);
        insertList.add(pushItem);
        makePushItemHistory(historyList, pushItem); // 히스토리 list에 넣기.
      }
    }
    // This runs after the lock on the item is released.
    pushCache.removePushItemWithCondition(pushItem);
  }

  /**
   * 개인화 푸시 메시지의 Item List 를 처리하는 메소드
   *
   * @param insertList PushItem(개인화 푸시) Insert List
   * @param historyList PushItem History List
   * @param messageUuid Message Uuid
   *
   */
  private void handleMessagePushItem(List<Item> insertList, List<Item> historyList,
      String messageUuid) throws PlatformException {
    // Unlike push items, the entry is removed from the cache before the checks. A second message
    // with the same id finds nothing and returns.
    MessagePushItem messagePushItem =
        (MessagePushItem) pushCache.remove(CacheType.M_PUSH_ITEM_CACHE, messageUuid);
    try {
      if (messagePushItem == null) {
        return;
      }

      synchronized (messagePushItem) { // get 할때 동기화.
        messagePushItem.setIsLogQueue(false);
        if (messagePushItem.isInserted() || messagePushItem.isInserting()) {
          // This exception is caught below and only printed. The item is not queued for insert, no
          // history is added, removeMessagePushItem is skipped, and decide goes on with the next
          // item.
          throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE,
              (short) 13014, "Message Push Item can not be update");
        } else {
          messagePushItem.setInserting(true);
          insertList.add(messagePushItem);
          makePushItemHistory(historyList, messagePushItem); // 히스토리 list에 넣기.
        }
      }

      pushCache.removeMessagePushItem(messagePushItem);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns a new list, which is empty when the item is delegated or has no status history.
   */
  public List<Item> getPushItemHistory(PushItem pushItem) throws PlatformException {
    List<Item> historyList = new ArrayList<>();
    makePushItemHistory(historyList, pushItem);
    return historyList;
  }

  /**
   * 푸시 메시지 Item List를 PushItemStatus History로 History에 저장
   *
   * @param historyList PushItem History List
   * @param pushItem PushItem Item
   *
   */
  private void makePushItemHistory(List<Item> historyList, PushItem pushItem)
      throws PlatformException {
    // Delegated items never contribute history.
    if (pushItem.isDelegated()) {
      return;
    }

    List<PushStatus> temp = pushItem.getStatusHistoryList();
    if (temp != null && temp.size() > 0) {
      historyList.addAll(temp);
    }
  }

  /**
   * 개인화 푸시 메시지 Item List를 PushItemStatus History로 History에 저장
   *
   * @param historyList PushItem History List
   * @param messagePushItem Message PushItem Item
   *
   */
  private void makePushItemHistory(List<Item> historyList, MessagePushItem messagePushItem)
      throws PlatformException {
    // The history of every contained push item is appended in list order. Each one follows the
    // delegated rule above.
    for (PushItem item : messagePushItem.getPushItems()) {
      makePushItemHistory(historyList, item);
    }
  }
}
