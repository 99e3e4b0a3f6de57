/*
 * Keeps push items, per-message push items, push-item boxes and push keys in named caches of one
 * cache manager, and carries each change on to the database directly, through the DB-agent queues,
 * or not at all, as a Mode selects. A push item with ppcMode 0 is also filed into the PushItemBox
 * for its push key, in a bucket picked by its PPC status. Boxes are checked when database pages
 * are restored, so an item already waiting in a box is not returned twice. Several push-key and
 * push-item reads fall back to the database on a cache miss and copy the row into the cache.
 * Failures are logged and rethrown as PlatformException: 13011 for puts, 13012 for gets and
 * removes, 13013 for status updates. init must run before any other method.
 */
package com.telvetia.pushserver.core.cache;

import ch.lambdaj.Lambda;
import ch.lambdaj.group.Group;

import com.google.common.cache.Cache;
import com.telvetia.platform.cache.TelvetiaCacheManager;
import com.telvetia.platform.cache.TelvetiaCacheManagerFactoryBean;
import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.PushItemSearch;
import com.telvetia.pushserver.core.dto.SummaryCnt;
import com.telvetia.pushserver.core.management.session.SessionManagement;
import com.telvetia.pushserver.core.message.Item;
import com.telvetia.pushserver.core.message.MessagePushItem;
import com.telvetia.pushserver.core.message.MessageType;
import com.telvetia.pushserver.core.pushkey.PushItemBox;
import com.telvetia.pushserver.core.pushkey.PushKeyType;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.db.Mode;
import com.telvetia.pushserver.db.PushMessageDatabaseManager;
import com.telvetia.pushserver.db.queue.DBAgentMessageQueue;
import com.telvetia.pushserver.db.queue.DBAgentPushKeyQueue;
import com.telvetia.pushserver.db.queue.MessageItem;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring builds one shared instance, so every caller works on the same caches and queues. That is
 * why building a box is guarded by a lock on the interned push key.
 */
@Component
public class GuavaPushCacheManager implements PushCache {

    /**
     * The logger is looked up by the name "cache", not by this class, so all its lines go to that
     * logger category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cache");
    /**
     * The context supplies the two DB-agent queues, this server's info string, the system register
     * id for database paging, and the per-receiver APNS and GCM retry counts.
     */
    @Resource
    private PushServerContext pushServerContext;
    @Resource
    private PushMessageDatabaseManager pushMessageDatabaseManager;
    @Resource
    private TelvetiaCacheManagerFactoryBean cacheManagerFactory;
    @Resource
    private DatabaseMediator databaseMediator;
    /**
     * Both queues are taken from the context once in init and are never re-read afterwards.
     */
    private DBAgentMessageQueue dbAgentMessageQueue;
    private DBAgentPushKeyQueue dbAgentPushKeyQueue;
    /**
     * Package-private and null until init runs. Every cache access in this class goes through it.
     */
    TelvetiaCacheManager cacheManager;

    /**
     * Runs after injection. The context must already hold both queues when this runs, because
     * later calls use the captured references and do not look them up again.
     */
    @PostConstruct
    public void init() {
        this.dbAgentMessageQueue = pushServerContext.getDbAgentMessageQueue();
        this.dbAgentPushKeyQueue = pushServerContext.getDbAgentPushKeyQueue();
        cacheManager = cacheManagerFactory.getObject();
    }

    /**
     * Shuts the cache manager down. Later calls still use the same manager object.
     */
    @Override
    public void destory() {
        cacheManager.shutdown();
    }

    /**
     * Insert with ASYNC write-through: the value goes into the cache and, for the push-item and
     * message-push-item caches, its key is queued for the DB agent.
     */
    @Override
    public void putMessage(CacheType cacheName, String key, Object value) throws PlatformException {
        putMessage(cacheName, key, value, Mode.ASYNC, false);
    }

    /**
     * Mode.NONE matches neither write-through branch, so only the cache and, for ppcMode-0 push
     * items, the box are touched.
     */
    @Override
    public void putMessageToOnlyCache(CacheType cacheName, String key, Object value) throws PlatformException {
        putMessage(cacheName, key, value, Mode.NONE, false);
    }

    @Override
    public void putMessage(CacheType cacheName, String key, Object value, Mode mode) throws PlatformException {
        putMessage(cacheName, key, value, mode, false);
    }

    /**
     * Update variants pass isUpdate true. ASYNC on M_PUSH_ITEM_CACHE therefore throws, because
     * message push items cannot be updated; the throw comes after the cache put has already
     * happened.
     */
    @Override
    public void updateMessage(CacheType cacheName, String key, PushItem value) throws PlatformException {
        putMessage(cacheName, key, value, Mode.ASYNC, true);
    }

    @Override
    public void updateMessageToOnlyCache(CacheType cacheName, String key, PushItem value) throws PlatformException {
        putMessage(cacheName, key, value, Mode.NONE, true);
    }

    @Override
    public void updateMessage(CacheType cacheName, String key, PushItem value, Mode mode) throws PlatformException {
        putMessage(cacheName, key, value, mode, true);
    }

    /**
     * Shared body of all put and update variants. The order is cache put, then database write or
     * queueing, then filing into the box. Any failure along the way is rewrapped as 13011.
     */
    private void putMessage(CacheType cacheName, String key, Object value, Mode mode, boolean isUpdate)
            throws PlatformException {
        try {
            // The cache is written before anything else. If the database step throws, the new
            // value stays cached even though the caller gets an exception.
            cacheManager.put(cacheName.getCacheName(), key, value);

            // SYNC writes to the database on this thread. ASYNC only enqueues the key. Any other
            // mode skips both.
            if (mode.equals(Mode.SYNC)) {
                syncPutMessages(value, isUpdate);
            } else if (mode.equals(Mode.ASYNC)) {
                asyncPutMessages(cacheName, key, value, isUpdate);
            }

            // Only PUSH_ITEM_CACHE values are cast to PushItem here. A value of another type under
            // that cache fails with ClassCastException, which is rewrapped as 13011.
            if (cacheName.equals(CacheType.PUSH_ITEM_CACHE)) {
                PushItem pushItem = (PushItem) value;
                // ppcMode가 0인 경우 PushItemBox에 넣는다.
                if (pushItem.getPpcMode() == 0) {
                    putPushItemToPushItemBox(pushItem.getPpcPushKey(), pushItem);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13011, e);
        }
    }

    /**
     * Checks the cache only. An item that exists solely in the database gives false.
     */
    @Override
    public boolean existPushItem(String deviceMessageUuid) throws PlatformException {

        PushItem pushItem = (PushItem) this.cacheManager.get(CacheType.PUSH_ITEM_CACHE.getCacheName(), deviceMessageUuid);
        return pushItem != null;

    }

    /**
     * Writes straight to the database every item that is neither inserted nor being inserted. An N
     * push item is written through its message push item; any other item is written itself.
     */
    @Override
    public void forceMessageToDB(List<PushItem> pushItems) throws PlatformException {
        for (PushItem item : pushItems) {

            if (item.isNPushItem() && !item.isInserted() && !item.isInserting()) {
                // getMessagePushItem removes the entry from M_PUSH_ITEM_CACHE. When several N push
                // items share a message uuid, only the first one finds it and inserts it; the rest
                // get null and skip the insert.
                MessagePushItem mPushItem = getMessagePushItem(item.getMessageUuid());
                if (mPushItem != null) {
                    databaseMediator.insertMessagePushItemImmediately(mPushItem);
                }
            } else if (!item.isNPushItem() && !item.isInserted() && !item.isInserting()) {
                databaseMediator.insertPushItemImmediately(item);
            }
            // The status history is cleared for every item, whether or not anything was written.
            item.clearStatusHistoryList();
        }

    }

    /**
     * This is a remove, not a read: a second call for the same uuid returns null.
     */
    @Override
    public MessagePushItem getMessagePushItem(String messageUuid) throws PlatformException {
        return this.remove(CacheType.M_PUSH_ITEM_CACHE, messageUuid);
    }

    /**
     * The push key string is interned so that every caller with an equal key locks the same
     * monitor while a new box is built; a box built meanwhile is used as an existing one. A new
     * box gets the item twice: through putPushItem and then in the status bucket chosen by
     * putToPushItemBox. An existing box only gets the status bucket. The box is cached only after
     * it has been filled.
     */
    private void putPushItemToPushItemBox(String pushKey, PushItem item) throws Exception {

        // Fast path without a lock. The lock is taken only when no box is cached yet, and the
        // cache is read again inside it.
        PushItemBox pushItemBox = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
        if (pushItemBox == null) {
            synchronized (pushKey.intern()) {
                pushItemBox = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
                if (pushItemBox != null) {
                    putToPushItemBox(pushItemBox, item);
                    return;
                }
                pushItemBox = new PushItemBox(pushKey);
                pushItemBox.putPushItem(item);
                putToPushItemBox(pushItemBox, item);
                this.cacheManager.put(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey, pushItemBox);
                LOGGER.info("[" + CacheType.PUSH_ITEM_BOX_CACHE.getCacheName() + "][PUT]" + "[" + pushKey + "]");
            }
        } else {
            putToPushItemBox(pushItemBox, item);
        }

    }

    /**
     * Chooses the box bucket from the PPC status. SENT_HOLD and PERSISTEN_REQUEST share the
     * sent-holding bucket. Any other status, SUCCESS included, is put in no bucket.
     */
    private void putToPushItemBox(PushItemBox pushItemBox, PushItem item) throws Exception {

        if (item.getPpcPushStatus() == PushStatus.SESSION_NOT_SEARCHED.getCode()) {
            pushItemBox.putSessionNotSearchedMessages(item);
        } else if (item.getPpcPushStatus() == PushStatus.SENT_HOLD.getCode()) {
            pushItemBox.putSentHoldingMessages(item);
        } else if (item.getPpcPushStatus() == PushStatus.PERSISTEN_REQUEST.getCode()) {
            pushItemBox.putSentHoldingMessages(item);
        } else if (item.getPpcPushStatus() == PushStatus.ETC_EXCEPTION.getCode()) {
            pushItemBox.putEtcMessages(item);
        }

    }

    /**
     * Reads one page of the push key's items from the database and keeps the paging cursor in the
     * search object, so the caller can keep calling with the same search until moreSearch turns
     * false.
     */
    @Override
    public List<PushItem> getPushItemsFromDbByPushKey(String pushKey, PushItemSearch search) throws Exception {

        List<PushItem> expiredPushItemList = null;

        // Keyset paging: only rows past lastSearchId are read, at most pageSize of them, limited
        // by this server's system register id and by the valid-period setting.
        expiredPushItemList = databaseMediator.getPpcItemListByPushKey(pushServerContext.getSystemRegisterId(), pushKey, search.getLastSearchId(), search.getPageSize(), search.getPushDataValidPeriod());

        if (!expiredPushItemList.isEmpty()) {
            // The cursor moves to the id of the last row returned. The rows must therefore come
            // back in the order the id cursor follows, or later pages would skip or repeat rows.
            search.setLastSearchId(String.valueOf(expiredPushItemList.get(expiredPushItemList.size() - 1).getId()));
            search.addSearchItemCount(expiredPushItemList.size());
            // Example: with pageSize 20, a page of 7 rows ends the search. A page of 20 leaves
            // moreSearch true, because both inner branches below set it true whatever the total
            // size.
            if (expiredPushItemList.size() < search.getPageSize()) {
                search.setMoreSearch(false);
            } else {
                if (search.getTotalSize() > search.getSearchedItemCount()) {
                    search.setMoreSearch(true);
                } else {
                    search.setMoreSearch(true);
                }

            }
            // The raw page is filtered through the cache and box before it is returned, so the
            // count added to searchedItemCount can be larger than the list size.
            expiredPushItemList = filterAndRestorePushMessageFromDB(pushKey, expiredPushItemList);
        } else {
            // An empty page stops the search, and the empty list from the database is returned
            // unchanged.
            search.setMoreSearch(false);
        }

        return expiredPushItemList;
    }

    /**
     * Returns null when the push key has no box. The InOnlyCache variant below returns an empty
     * list in that case instead.
     */
    @Override
    public List<PushItem> getPushItemsFromPushItemBoxCacheByPushKey(String pushKey) throws Exception {
        PushItemBox pushItemBox = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
        if (pushItemBox != null) {
            return pushItemBox.getPushItemsInNotSentStatus();
        }
        return null;
    }

    /**
     * Goes to the database directly, with no cache lookup and no copy into the cache.
     */
    @Override
    public List<PushItem> getPushItemsForNotYetMovedToOtherServerByPushKey(String pushKey, int pushDataValidPeriod) throws Exception {
        return databaseMediator.getPpcItemListNotYetMovedToOtherServerByPushKey(pushServerContext.getSystemRegisterId(), pushKey, pushDataValidPeriod);
    }

    @Override
    public List<PushItem> getPushItemsFromPushItemBoxCacheByPushKeyInOnlyCache(String pushKey) throws Exception {
        PushItemBox pushItemBox = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
        if (pushItemBox != null) {
            return pushItemBox.getPushItemsInNotSentStatus();
        }
        return new ArrayList<PushItem>();
    }

    /**
     * Decides, for each database row, whether it is returned, and records returned rows in the box
     * so the same row is not handed out twice.
     */
    private List<PushItem> filterAndRestorePushMessageFromDB(String pushKey, List<PushItem> restoredPushList) throws Exception {
        List<PushItem> list = new ArrayList<PushItem>();
        for (PushItem item : restoredPushList) {
            // The lookup is by device message uuid. The returned list holds the database copies,
            // not the cached objects.
            PushItem pushItem = (PushItem) this.cacheManager.get(CacheType.PUSH_ITEM_CACHE.getCacheName(), item.getDeviceMessageUuid());
            if (pushItem != null) {
                // The box is read again for every row, so a box created by another thread part-way
                // through the loop takes effect for the rows after it.
                PushItemBox pushItemBox = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
                if (pushItemBox != null) {
                    // A row already waiting in session-not-searched or already marked as sent is
                    // dropped. Otherwise it is returned and marked as sent in this box.
                    if (!pushItemBox.existInSessionNotSearchedMessages(item.getDeviceMessageUuid()) && !pushItemBox.existInSentMessages(item.getDeviceMessageUuid())) {
                        list.add(item);
                        pushItemBox.putSentMessages(item.getDeviceMessageUuid(), item);
                    }
                } else {
                    list.add(item);
                }
            } else {
                // A row with no cached item is put into PUSH_ITEM_CACHE and returned without any
                // box check.
                this.cacheManager.put(CacheType.PUSH_ITEM_CACHE.getCacheName(), item.getDeviceMessageUuid(), item);
                LOGGER.info("[" + CacheType.PUSH_ITEM_CACHE.getCacheName() + "][PUT]" + "[" + item.getDeviceMessageUuid() + "]");
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Removes the uuid from every bucket of the box. The PUSH_ITEM_CACHE entry is kept.
     */
    @Override
    public void removePushItemFromPushItemBox(String pushKey, String deviceMessageUuid) throws Exception {
        PushItemBox pushItemBox = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
        if (pushItemBox != null) {
            pushItemBox.removeAll(deviceMessageUuid);
        }
    }

    /**
     * Delegates each item to the push-key overload, which works on PUSH_ITEM_CACHE. A failure
     * stops the loop, so earlier items stay updated, and it surfaces as 13013.
     */
    @Override
    public void updateMessagesPpcStatus(CacheType cacheName, String pushKey, List<PushItem> pushItems, int status) throws PlatformException {
        try {

            for (PushItem pushItem : pushItems) {
                this.updateMessagePpcStatus(pushKey, pushItem.getDeviceMessageUuid(), status);
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13013, e);
        }
    }

    /**
     * Sets the PPC status on the cached item, or on a database copy after a cache miss, and then
     * queues it as an update.
     */
    @Override
    public void updateMessagePpcStatus(CacheType cacheName, String key, int status) throws PlatformException {
        try {

            PushItem pushItem = (PushItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (pushItem == null) {
                // If the key is missing from both cache and database, the method returns quietly
                // and nothing is queued.
                pushItem = databaseMediator.getPushItem(key);
                if (pushItem == null) {
                    return;
                }

                pushItem.setPpcPushStatus(status);

                // A database copy is cached only for non-SUCCESS statuses. A SUCCESS copy is
                // queued but left out of the cache.
                if (status != PushStatus.SUCCESS.getCode()) {
                    this.cacheManager.put(cacheName.getCacheName(), key, pushItem);
                    LOGGER.info("[" + cacheName.getCacheName() + "][PUT]" + "[" + key + "]");
                } else if (status == PushStatus.SUCCESS.getCode()) {
                    // On SUCCESS the item leaves its box, but only when toPpc is "Y". The
                    // PUSH_ITEM_CACHE entry, if any, is not removed here.
                    removePushItemFromOnlyPushBoxWithCondition(pushItem);
                }

            } else {
                // A cached item is changed in place, so anyone holding the same object sees the
                // new status at once.
                pushItem.setPpcPushStatus(status);

                if (status == PushStatus.SUCCESS.getCode()) {
                    removePushItemFromOnlyPushBoxWithCondition(pushItem);
                }

            }
            // For PUSH_ITEM_CACHE the key is queued only when the item's log-queue flag is not yet
            // set. The flag is set first, so repeat updates while it stays set add nothing to the
            // queue.
            asyncPutMessages(cacheName, key, pushItem, true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13013, e);
        }
    }

    /**
     * Like the cacheName overload, but it files ppcMode-0 items into the box for the given push
     * key instead of removing SUCCESS items from it.
     */
    @Override
    public void updateMessagePpcStatus(String pushKey, String deviceMessageUuid, int status) throws PlatformException {
        try {
            PushItem pushItem = (PushItem) this.cacheManager.get(CacheType.PUSH_ITEM_CACHE.getCacheName(), deviceMessageUuid);
            if (pushItem == null) {
                pushItem = databaseMediator.getPushItem(deviceMessageUuid);
                // A uuid found in neither cache nor database leaves everything unchanged and
                // queues nothing.
                if (pushItem == null)
                    return;

                pushItem.setPpcPushStatus(status);

                // A SUCCESS copy loaded from the database is not cached, but it is still filed
                // into the box and queued below.
                if (status != PushStatus.SUCCESS.getCode()) {
                    this.cacheManager.put(CacheType.PUSH_ITEM_CACHE.getCacheName(), deviceMessageUuid, pushItem);
                    LOGGER.info("[" + CacheType.PUSH_ITEM_CACHE.getCacheName() + "][PUT]" + "[" + pushItem.getDeviceMessageUuid() + "]");
                }

            } else {
                pushItem.setPpcPushStatus(status);
            }

            // Example: status SUCCESS, ppcMode 0, no box yet. A new box is built holding the item
            // through putPushItem, but no status bucket gets it, because putToPushItemBox ignores
            // SUCCESS.
            if (pushItem.getPpcMode() == 0) {
                putPushItemToPushItemBox(pushKey, pushItem);
            }

            // Queued as an update under the uuid, subject to the log-queue flag.
            asyncPutMessages(CacheType.PUSH_ITEM_CACHE, deviceMessageUuid, pushItem, true);

        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13013, e);
        }
    }

    /**
     * Applies the cacheName overload to each item in order. The first failure stops the loop and
     * is rewrapped again as 13013.
     */
    @Override
    public void updateMessagesPpcStatus(CacheType cacheName, List<PushItem> pushList, int status)
            throws PlatformException {
        try {

            for (PushItem item : pushList) {
                updateMessagePpcStatus(cacheName, item.getDeviceMessageUuid(), status);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13013, e);
        }
    }

    /**
     * Has no try block, so the 13013 exception from the inner call reaches the caller unchanged.
     * The items processed before it keep their new status.
     */
    @Override
    public void updateMessagePpcStatusInPersistent(List<PushItem> pushList, int status) throws PlatformException {
        for (PushItem item : pushList) {
            updateMessagePpcStatus(CacheType.PUSH_ITEM_CACHE, item.getDeviceMessageUuid(), status);
        }
    }

    /**
     * Insert only: an existing cache entry is an error. A new entry is cached and queued for the
     * DB agent as an insert.
     */
    @Override
    public void putPushKey(CacheType cacheName, String key, PushKeyItem value) throws PlatformException {
        try {

            PushKeyItem item = (PushKeyItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (item == null) {
                this.cacheManager.put(cacheName.getCacheName(), key, value);
                LOGGER.info("[" + cacheName.getCacheName() + "][PUT]" + "[" + key + "]");

                asyncPutPushKey(value, false);
            } else {
                // This 13015 exception is thrown inside the try, so the catch below wraps it:
                // callers see 13011 with the 13015 exception as its cause.
                throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13015, "key :" + key + "'s value in the cache is not null");
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13011, e);
        }
    }

    /**
     * Overwrites any existing entry, does no existence check and queues nothing for the database.
     */
    @Override
    public void putPushKeyToOnlyCache(CacheType cacheName, String key, PushKeyItem value) throws PlatformException {

        this.cacheManager.put(cacheName.getCacheName(), key, value);
        LOGGER.info("[" + cacheName.getCacheName() + "][PUT]" + "[" + key + "]");

    }

    /**
     * Like putPushKey, but SYNC inserts on this thread by push type. Every other mode, NONE
     * included, queues asynchronously, which differs from putMessage.
     */
    @Override
    public void putPushKey(CacheType cacheName, String key, PushKeyItem value, PushKeyType pushType, Mode mode) throws PlatformException {
        try {

            PushKeyItem item = (PushKeyItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (item == null) {
                this.cacheManager.put(cacheName.getCacheName(), key, value);
                LOGGER.info("[" + cacheName.getCacheName() + "][PUT]" + "[" + key + "]");

                // Only the PPC type can be inserted synchronously. GCM, APNS and GCMAPNS throw
                // 13015 after the cache put, so the cache keeps the entry while the caller gets
                // 13011.
                if (mode.equals(Mode.SYNC)) {
                    syncPutPushKey(value, pushType, false);
                } else {
                    asyncPutPushKey(value, false);
                }
            } else {
                throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13015, "key :" + key + "'s value in the cache is not null");
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13011, e);
        }
    }

    /**
     * Copies the private, APNS and GCM keys and the service name from value onto the cached item
     * in place, and sets the given push type. A miss is an error, not a database lookup.
     */
    @Override
    public void updatePushKey(CacheType cacheName, String key, PushKeyItem value, PushKeyType pushType) throws PlatformException {
        try {

            PushKeyItem item = (PushKeyItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (item != null) {
                item.setPrivatePushKey(value.getPrivatePushKey());
                item.setApnsPushKey(value.getApnsPushKey());
                item.setGcmPushKey(value.getGcmPushKey());
                item.setSvcName(value.getSvcName());
                item.setPushType(pushType);
                LOGGER.info("[" + cacheName.getCacheName() + "][UPDATE]" + "[" + key + "]");

                // The DB agent queue gets the caller's value with the update flag, not the merged
                // cached object.
                asyncPutPushKey(value, true);
            } else {
                throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13014, "Null Point Exception : key :" + key + "'s value in the cache is null");
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13011, e);
        }
    }

    /**
     * Same merge as above, with an explicit Mode. SYNC updates the GCM/APNS keys for GCM, APNS or
     * GCMAPNS types. For PPC it throws, after the cached item has already been changed.
     */
    @Override
    public void updatePushKey(CacheType cacheName, String key, PushKeyItem value, PushKeyType pushType, Mode mode) throws PlatformException {
        try {

            PushKeyItem pushItem = (PushKeyItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (pushItem != null) {
                pushItem.setPrivatePushKey(value.getPrivatePushKey());
                pushItem.setApnsPushKey(value.getApnsPushKey());
                pushItem.setGcmPushKey(value.getGcmPushKey());
                pushItem.setSvcName(value.getSvcName());
                pushItem.setPushType(pushType);
                LOGGER.info("[" + cacheName.getCacheName() + "][UPDATE]" + "[" + key + "]");

                if (mode.equals(Mode.SYNC)) {
                    syncPutPushKey(value, pushType, true);
                } else {
                    asyncPutPushKey(value, true);
                }
            } else {
                throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13014, "Null Point Exception : key :" + key + "'s value in the cache is null");
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13011, e);
        }
    }

    /**
     * In effect returns the cached item's server info when an item exists, and this server's info
     * when it does not. Example: a cached value "B" while this server is "A" gives "B"; a cached
     * "A" gives "A".
     */
    @Override
    public String getServerInfoByPushKey(CacheType cacheName, String key) throws PlatformException {
        PushKeyItem pushKeyItem = (PushKeyItem) this.cacheManager.get(cacheName.getCacheName(), key);
        if (pushKeyItem == null) {
            return pushServerContext.getServerInfo();
        }

        if (pushKeyItem.getServerInfo().equals(pushServerContext.getServerInfo())) {
            return pushServerContext.getServerInfo();
        } else {
            return pushKeyItem.getServerInfo();
        }
    }

    /**
     * Sets locale and server info on the cached item, or on a database copy that is then cached.
     * It fails with 13014, rewrapped as 13011, only when both are missing.
     */
    @Override
    public void updatePushkeyItemByPushKey(CacheType cacheName, String key, SessionManagement sessionMgnt, PushKeyItem value, Mode mode) throws PlatformException {
        try {
            PushKeyItem pushKeyItem = (PushKeyItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (pushKeyItem != null) {
                pushKeyItem.setLocale(value.getLocale());
                pushKeyItem.setServerInfo(value.getServerInfo());
                LOGGER.info("[" + cacheName.getCacheName() + "][UPDATE]" + "[" + key + "]");
            } else {
                pushKeyItem = databaseMediator.getPushKey(key);
                if (pushKeyItem != null) {
                    pushKeyItem.setLocale(value.getLocale());
                    pushKeyItem.setServerInfo(value.getServerInfo());
                    this.cacheManager.put(cacheName.getCacheName(), key, pushKeyItem);
                    LOGGER.info("[" + cacheName.getCacheName() + "][UPDATE]" + "[" + key + "]");
                } else {
                    throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13014, "Null Point Exception : key :" + key + "'s value in the cache is null");
                }
            }
            // SYNC uses the item's own push type with the update flag. A PPC-type key therefore
            // throws after the cache has been changed. A type outside the four cases writes
            // nothing.
            if (mode.equals(Mode.SYNC)) {
                syncPutPushKey(pushKeyItem, pushKeyItem.getPushType(), true);
            } else {
                asyncPutPushKey(pushKeyItem, true);
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13011, e);
        }
    }

    /**
     * Same cache and database merge as updatePushkeyItemByPushKey, but nothing is written or
     * queued for the database.
     */
    @Override
    public void updatePushkeyItemByPushKeyFromActivemq(CacheType cacheName, String key, PushKeyItem value) throws PlatformException {
        try {
            PushKeyItem pushKeyItem = (PushKeyItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (pushKeyItem != null) {
                pushKeyItem.setLocale(value.getLocale());
                pushKeyItem.setServerInfo(value.getServerInfo());
                LOGGER.info("[" + cacheName.getCacheName() + "][UPDATE]" + "[" + key + "]");
            } else {
                pushKeyItem = databaseMediator.getPushKey(key);
                if (pushKeyItem != null) {
                    pushKeyItem.setLocale(value.getLocale());
                    pushKeyItem.setServerInfo(value.getServerInfo());
                    this.cacheManager.put(cacheName.getCacheName(), key, pushKeyItem);
                    LOGGER.info("[" + cacheName.getCacheName() + "][UPDATE]" + "[" + key + "]");
                } else {
                    throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13014, "Null Point Exception : key :" + key + "'s value in the cache is null");
                }
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13011, e);
        }
    }

    /**
     * Turns a cache write into a DB-agent queue entry that holds only the key and a MessageType.
     * Other cache types are ignored.
     */
    private void asyncPutMessages(CacheType cacheName, String key, Object value, boolean isUpdate) throws PlatformException {
        switch (cacheName) {
            case PUSH_ITEM_CACHE:
                PushItem item = (PushItem) value;
                // The log-queue flag keeps a push item from being queued more than once while it
                // stays set. It is set before the enqueue, so a failing enqueue still leaves it
                // set.
                if (item.isLogQueue() == false) {
                    item.setLogQueue(true);
                    putMessageQueue(key, MessageType.PushItem);
                }
                break;
            case M_PUSH_ITEM_CACHE:
                // Message push items can only be queued as inserts. Their flag is set
                // unconditionally, with no duplicate check.
                if (!isUpdate) {
                    MessagePushItem messagePushItem = (MessagePushItem) value;
                    messagePushItem.setIsLogQueue(true);
                    putMessageQueue(key, MessageType.MessagePushItem);
                } else {
                    throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13014, "MessagePushItem can not be updated");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the value on this thread, picking the database call by its runtime type: single item
     * or array, push item or message push item. For push items it also inserts their status
     * history. A value of any other type is ignored.
     */
    private void syncPutMessages(Object value, boolean isUpdate) throws PlatformException {
        if (!isUpdate) {
            if (value instanceof PushItem) {
                databaseMediator.insertPushItemImmediately((PushItem) value);
                List<Item> list = pushMessageDatabaseManager.getPushItemHistory((PushItem) value);
                if (!list.isEmpty()) {
                    // The history list is copied into an array of core.dto.PushStatus, so every
                    // entry must be that type or toArray throws ArrayStoreException. The enum
                    // PushStatus imported above is a different type.
                    databaseMediator.insertPushHistory(list.toArray(new com.telvetia.pushserver.core.dto.PushStatus[list.size()]));
                }
            } else if (value instanceof PushItem[]) {
                // Items in an array are inserted in one call. Their histories are then inserted
                // one item at a time, so a failure partway leaves some histories written and
                // others not.
                databaseMediator.insertPushItems((PushItem[]) value);
                for (PushItem item : (PushItem[]) value) {
                    List<Item> list = pushMessageDatabaseManager.getPushItemHistory(item);
                    if (!list.isEmpty()) {
                        databaseMediator.insertPushHistory(list.toArray(new com.telvetia.pushserver.core.dto.PushStatus[list.size()]));
                    }
                }
            } else if (value instanceof MessagePushItem) {
                databaseMediator.insertMessagePushItemImmediately((MessagePushItem) value);
            } else if (value instanceof MessagePushItem[]) {
                databaseMediator.insertMessagePushItems((MessagePushItem[]) value);
            }
        } else {
            // The update path mirrors the insert path, but calls the update methods for the push
            // item rows. History rows are still inserted, never updated.
            if (value instanceof PushItem) {
                databaseMediator.updatePushItemImmediately((PushItem) value);

                List<Item> list = pushMessageDatabaseManager.getPushItemHistory((PushItem) value);
                if (!list.isEmpty()) {
                    databaseMediator.insertPushHistory(list.toArray(new com.telvetia.pushserver.core.dto.PushStatus[list.size()]));
                }
            } else if (value instanceof PushItem[]) {
                databaseMediator.updatePushItemsImmediately((PushItem[]) value);
                for (PushItem item : (PushItem[]) value) {
                    List<Item> list = pushMessageDatabaseManager.getPushItemHistory(item);
                    if (!list.isEmpty()) {
                        databaseMediator.insertPushHistory(list.toArray(new com.telvetia.pushserver.core.dto.PushStatus[list.size()]));
                    }
                }
            } else if (value instanceof MessagePushItem) {
                // Message push items, single or in an array, cannot be updated synchronously.
                throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13014, "MessagePushItem can not be updated");
            } else if (value instanceof MessagePushItem[]) {
                throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13014, "MessagePushItem can not be updated");
            }
        }
    }

    /**
     * Always queues and never touches the database on this thread.
     */
    private void asyncPutPushKey(PushKeyItem value, boolean isUpdate) throws PlatformException {
        putPushKeyQueue(value, isUpdate);
    }

    /**
     * Allowed combinations: insert for PPC, update for GCM, APNS and GCMAPNS. Every other
     * combination of those four throws. Any other push type does nothing.
     */
    private void syncPutPushKey(PushKeyItem value, PushKeyType pushType, boolean isUpdate) throws PlatformException {
        switch (pushType) {
            case PPC:
                if (!isUpdate) {
                    databaseMediator.insertPrivatePushKey(value);
                } else {
                    throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13014, "Private PushKey can not be updated");
                }
                break;
            case GCM:
                if (!isUpdate) {
                    throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13015, "PushKey can not be inserted");
                } else {
                    databaseMediator.updateGcmApnsKey(value);
                }
                break;
            case APNS:
                if (!isUpdate) {
                    throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13015, "PushKey can not be inserted");
                } else {
                    databaseMediator.updateGcmApnsKey(value);
                }
                break;
            case GCMAPNS:
                if (isUpdate) {
                    databaseMediator.updateGcmApnsKey(value);
                } else {
                    throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13015, "PushKey can not be inserted");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the uuid and type are queued. The DB agent must find the item by that key later, so the
     * entry has to still be in the cache when the agent reads it.
     */
    private void putMessageQueue(String messageUuid, MessageType messageType) throws PlatformException {
        dbAgentMessageQueue.putQueueItemRequest(new MessageItem(messageUuid, messageType));
    }

    /**
     * The queue entry wraps the key item together with the insert-or-update flag.
     */
    private void putPushKeyQueue(com.telvetia.pushserver.core.key.PushKeyItem key, boolean isUpdate)
            throws PlatformException {
        dbAgentPushKeyQueue.putQueueItemRequest(new PushKeyItem(key, isUpdate));
    }

    /**
     * Generic read with an unchecked cast. A wrong T fails at the caller's assignment, not here.
     */
    @Override
    public <T> T get(CacheType cacheName, String key) throws PlatformException {
        try {
            // A null key is logged and replaced through StringUtils.defaultIfEmpty before the
            // lookup, so the manager is not handed a null key.
            if (key == null) {
                LOGGER.warn("cache", "cacheName[" + cacheName + "]key=" + key);
                key = StringUtils.defaultIfEmpty(key, "");
            }
            Object o = this.cacheManager.get(cacheName.getCacheName(), key);
            if (o != null) {
                return (T) o;
            }

            return null;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13012, e);
        }
    }

    /**
     * Removes the entry and returns the removed value, or null if there was none. The "removed"
     * line is logged in both cases.
     */
    @Override
    public <T> T remove(CacheType cacheName, String key) throws PlatformException {
        try {
            if (key == null) {
                LOGGER.warn("cache", "cacheName[" + cacheName + "]key=" + key);
                key = StringUtils.defaultIfEmpty(key, "");
            }

            Object o = this.cacheManager.removeReturn(cacheName.getCacheName(), key);

            LOGGER.info(cacheName.getCacheName() + " " + key + " : removed");
            if (o != null) {
                return (T) o;
            }
            return null;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13012, e);
        }
    }

    /**
     * Read-through check: a miss is filled from the database and cached under the given key. It
     * returns false only when both the cache and the database lack the key.
     */
    @Override
    public boolean validatePushKeyInfo(CacheType cacheName, String pushKey) throws PlatformException {
        if (pushKey == null) {
            LOGGER.warn("cache", "cacheName[" + cacheName + "]key=" + pushKey);
            pushKey = StringUtils.defaultIfEmpty(pushKey, "");
        }
        PushKeyItem item = (PushKeyItem) this.cacheManager.get(cacheName.getCacheName(), pushKey);
        if (item == null) {
            item = databaseMediator.getPushKey(pushKey);
            if (item != null) {
                this.cacheManager.put(cacheName.getCacheName(), pushKey, item);
                LOGGER.info(cacheName.getCacheName() + " : validate " + pushKey);
                return true;
            } else
                return false;
        }
        return true;

    }

    /**
     * Same read-through as validatePushKeyInfo, but it returns the item, or null when neither
     * source has it.
     */
    @Override
    public PushKeyItem getPushKeyItem(String pushKey) throws PlatformException {
        PushKeyItem item = (PushKeyItem) this.cacheManager.get(CacheType.PUSH_KEY_CACHE.getCacheName(), pushKey);

        if (item == null) {
            item = databaseMediator.getPushKey(pushKey);
            if (item != null) {
                this.cacheManager.put(CacheType.PUSH_KEY_CACHE.getCacheName(), pushKey, item);
                LOGGER.info(CacheType.PUSH_KEY_CACHE.getCacheName() + " : update null" + pushKey);
            }
        }

        return item;
    }

    /**
     * Reads the database on every call, even on a cache hit, so the GCM key it returns is the
     * database one whenever a row exists.
     */
    @Override
    public String getGcmPushKey(String pushKey) throws PlatformException {

        PushKeyItem item = (PushKeyItem) this.cacheManager.get(CacheType.PUSH_KEY_CACHE.getCacheName(), pushKey);
        // When both exist, the cached item's GCM key is overwritten with the database value, so
        // the cache is corrected as a side effect.
        PushKeyItem itemdb = databaseMediator.getPushKey(pushKey);
        if (item == null) {
            item = itemdb;
        } else if (itemdb != null) {
            item.setGcmPushKey(itemdb.getGcmPushKey());
        }

        // When there is no item, or its GCM key is empty, the result falls back to the empty
        // string.
        return item == null ? "" : StringUtils.defaultIfEmpty(item.getGcmPushKey(), "");
    }

    /**
     * Counts items per application package name. Example: packages a, a, b give two SummaryCnt
     * entries, a with 2 and b with 1. An empty input gives an empty list.
     */
    @Override
    public List<SummaryCnt> getSummaryCntByPushKey(List<PushItem> pushItemList) {

        List<SummaryCnt> summaryCntList = new ArrayList<SummaryCnt>();

        // lambdaj groups by the value of the getter recorded on the proxy from Lambda.on, here the
        // PPC application package name.
        Group<PushItem> group = Lambda.group(pushItemList, Lambda.by(Lambda.on(PushItem.class).getPpcApplicationPackageName()));

        for (String key : group.keySet()) {
            List<PushItem> tmpGroup = group.find(key);
            SummaryCnt s = new SummaryCnt();
            s.setPpcApplicationPackageName(key);
            s.setSummaryCnt(tmpGroup.size());
            summaryCntList.add(s);
        }
        return summaryCntList;
    }

    /**
     * Removes the item from every bucket of its push key's box, then from PUSH_ITEM_CACHE. Nothing
     * is written to the database.
     */
    @Override
    public void removePushItem(PushItem item) throws PlatformException {
        PushItemBox box = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), item.getPpcPushKey());
        if (box != null) {
            box.removeAll(item.getDeviceMessageUuid());
        }
        this.cacheManager.remove(CacheType.PUSH_ITEM_CACHE.getCacheName(), item.getDeviceMessageUuid());
        LOGGER.info(CacheType.PUSH_ITEM_CACHE.getCacheName() + " " + item.getDeviceMessageUuid() + " : removed");
    }

    /**
     * Removes the item from its box only. The PUSH_ITEM_CACHE entry and the database are left
     * alone.
     */
    @Override
    public void removePushItemFromOnlyPushBox(PushItem item) throws PlatformException {
        PushItemBox box = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), item.getPpcPushKey());
        if (box != null) {
            box.removeAll(item.getDeviceMessageUuid());
            LOGGER.info(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName() + " " + item.getPpcPushKey() + " : removed all");
        }

    }

    /**
     * Removes the entry keyed by message uuid. The log line is written whether or not anything was
     * there.
     */
    @Override
    public void removeMessagePushItem(MessagePushItem mitem) throws PlatformException {
        this.cacheManager.remove(CacheType.M_PUSH_ITEM_CACHE.getCacheName(), mitem.getMessageUuid());
        LOGGER.info(CacheType.M_PUSH_ITEM_CACHE.getCacheName() + " " + mitem.getMessageUuid() + " : removed");
    }

    /**
     * 각 채널(PPC, APNS, GCM)의 발송 대상 여부와 발송 상태, 실패 횟수를 보고
     * 발송이 끝난 PushItem을 캐시와 PushItemBox에서 제거한다.
     */
    @Override
    public void removePushItemWithCondition(PushItem item) throws PlatformException {

        // An item is removed only when every channel marked "Y" is finished. PPC must have status
        // 0 and has no retry escape. APNS or GCM count as finished at status 0 or once their fail
        // count is above the retry count for the receiver. When APNS and GCM are both "Y", only
        // status 0 on each targeted channel counts. Example: toPpc N, toApns Y, toGcm N, apnsFailCount 4 with
        // an APNS retry count of 3 gives removal. With && binding tighter than ||, each trailing
        // toGcm or toApns check belongs to the clause just before it.
        if ((item.getToPpc().equalsIgnoreCase("N") || item.getPpcPushStatus() == PushStatus.SUCCESS.getCode()) && item.getToApns().equalsIgnoreCase("Y") && item.getApnsPushStatus() == PushStatus.SUCCESS.getCode() && item.getToGcm().equalsIgnoreCase("Y")
                && item.getGcmPushStatus() == PushStatus.SUCCESS.getCode()) {
            // Example for this branch: toPpc Y with PPC status SUCCESS, toApns Y, toGcm Y and both
            // status codes SUCCESS. A toPpc of "N" with the same two channels also lands here.
            this.removePushItem(item);
        } else if ((item.getToPpc().equalsIgnoreCase("Y") && item.getPpcPushStatus() == PushStatus.SUCCESS.getCode() && item.getToApns().equalsIgnoreCase("Y") && item.getApnsPushStatus() == PushStatus.SUCCESS.getCode() && item.getToGcm()
                .equalsIgnoreCase("N"))
                || (item.getToPpc().equalsIgnoreCase("Y") && item.getPpcPushStatus() == PushStatus.SUCCESS.getCode() && item.getToApns().equalsIgnoreCase("Y") && item.getApnsPushFailCount() > pushServerContext
                        .getApnsRetryCnt(item.getPushReceiver())) && item.getToGcm().equalsIgnoreCase("N")
                ||
                // ppc no, apns yes, gcm no
                (item.getToPpc().equalsIgnoreCase("N") && item.getToApns().equalsIgnoreCase("Y") && item.getApnsPushStatus() == PushStatus.SUCCESS.getCode() && item.getToGcm().equalsIgnoreCase("N"))
                || (item.getToPpc().equalsIgnoreCase("N") && item.getToApns().equalsIgnoreCase("Y") && item.getApnsPushFailCount() > pushServerContext
                        .getApnsRetryCnt(item.getPushReceiver())) && item.getToGcm().equalsIgnoreCase("N")) {
            // ppc x/o, apns o, gcm x
            this.removePushItem(item);
        } else if (
        // ppc yes, gcm yes, apns no
        (item.getToPpc().equalsIgnoreCase("Y") && item.getPpcPushStatus() == PushStatus.SUCCESS.getCode() && item.getToGcm().equalsIgnoreCase("Y") && item.getGcmPushStatus() == PushStatus.SUCCESS.getCode() && item.getToApns()
                .equalsIgnoreCase("N"))
                || (item.getToPpc().equalsIgnoreCase("Y") && item.getPpcPushStatus() == PushStatus.SUCCESS.getCode() && item.getToGcm().equalsIgnoreCase("Y") && item.getGcmPushFailCount() > pushServerContext
                        .getGcmRetryCnt(item.getPushReceiver())) && item.getToApns().equalsIgnoreCase("N")
                ||
                // ppc no, gcm yes, apns no
                (item.getToPpc().equalsIgnoreCase("N") && item.getToGcm().equalsIgnoreCase("Y") && item.getGcmPushStatus() == PushStatus.SUCCESS.getCode() && item.getToApns().equalsIgnoreCase("N"))
                || (item.getToPpc().equalsIgnoreCase("N") && item.getToGcm().equalsIgnoreCase("Y") && item.getGcmPushFailCount() > pushServerContext
                        .getGcmRetryCnt(item.getPushReceiver())) && item.getToApns().equalsIgnoreCase("N")) {
            // ppc x/o, gcm o, apns x
            this.removePushItem(item);
        } else if (item.getToPpc().equalsIgnoreCase("Y") && item.getPpcPushStatus() == PushStatus.SUCCESS.getCode() && item.getToApns().equalsIgnoreCase("N") && item.getToGcm().equalsIgnoreCase("N")) {
            // ppc Yes, gcm no, apns no
            this.removePushItem(item);
        }

    }

    /**
     * Despite the name, this calls removePushItem, so on success both the box entries and the
     * PUSH_ITEM_CACHE entry go. APNS and GCM states are not looked at.
     */
    @Override
    public void removePushItemFromPushItemBox(PushItem item) throws PlatformException {
        if (item.getToPpc().equalsIgnoreCase("Y") && item.getPpcPushStatus() == PushStatus.SUCCESS.getCode()) {
            this.removePushItem(item);
        }
    }

    /**
     * Same condition as above, but only the box is cleared, so the cached item stays and can still
     * be queued or reloaded.
     */
    @Override
    public void removePushItemFromOnlyPushBoxWithCondition(PushItem item) throws PlatformException {
        if (item.getToPpc().equalsIgnoreCase("Y") && item.getPpcPushStatus() == PushStatus.SUCCESS.getCode()) {
            this.removePushItemFromOnlyPushBox(item);
        }
    }

    /**
     * Returns the box's holding and etc items, or null when the push key has no box.
     */
    @Override
    public List<PushItem> getHoldingMessagesFromPushBoxByPushKey(String pushKey) throws PlatformException {
        PushItemBox box = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
        if (box != null) {
            return box.getHoldingAndEtcMessages();
        } else
            return null;
    }

    /**
     * Rebuilds PUSH_KEY_CACHE from the database. The rows are read before the cache is cleared, so
     * the cache stays filled while the query runs.
     */
    @Override
    public void initPushKeys() {
        List<PushKeyItem> pushKeyItems = databaseMediator.getPushKeyMaps();
        this.cacheManager.removeAll(CacheType.PUSH_KEY_CACHE.getCacheName());
        for (PushKeyItem item : pushKeyItems) {
            // Each item is stored twice, under its private push key and under its uuid.
            // getPrivatePushKey relies on the uuid entry, and 100 rows can give up to 200 cache
            // entries.
            this.cacheManager.put(CacheType.PUSH_KEY_CACHE.getCacheName(), item.getPrivatePushKey(), item);
            this.cacheManager.put(CacheType.PUSH_KEY_CACHE.getCacheName(), item.getUuid(), item);
            LOGGER.info(CacheType.PUSH_KEY_CACHE.getCacheName() + " : " + item.getPrivatePushKey() + ", item.getUuid()" + " init");
        }
    }

    /**
     * Cache-only update of the GCM status and fail count, followed by queueing. A cache miss does
     * nothing and raises no error.
     */
    @Override
    public void updateMessageGcmStatus(CacheType cacheName, String key, int status, int failcnt) throws PlatformException {
        try {

            PushItem item = (PushItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (item != null) {
                item.setGcmPushStatus(status);
                item.setGcmPushFailCount(failcnt);
                LOGGER.info(cacheName.getCacheName() + " : " + key + " gcm update " + status);

                asyncPutMessages(cacheName, key, item, true);
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13013, e);
        }

    }

    /**
     * APNS twin of updateMessageGcmStatus. A miss is silently ignored and no database lookup is
     * made.
     */
    @Override
    public void updateMessageApnsStatus(CacheType cacheName, String key, int status, int failcnt)
            throws PlatformException {
        try {

            PushItem item = (PushItem) this.cacheManager.get(cacheName.getCacheName(), key);
            if (item != null) {
                item.setApnsPushStatus(status);
                item.setApnsPushFailCount(failcnt);
                LOGGER.info(cacheName.getCacheName() + " : " + key + " Apns update " + status);
                asyncPutMessages(cacheName, key, item, true);
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13013, e);
        }

    }

    /**
     * These counts use the Guava cache's size, which is approximate. After initPushKeys each push
     * key counts once per distinct key it was stored under.
     */
    @Override
    public long getCountOfPushKeyRegistered() {

        return this.cacheManager.getCache(CacheType.PUSH_KEY_CACHE.getCacheName()).size();
    }

    @Override
    public long getCountOfPushItemRegistered() {
        return this.cacheManager.getCache(CacheType.PUSH_ITEM_CACHE.getCacheName()).size();
    }

    @Override
    public long getCountOfMessagPushItemRegistered() {
        return this.cacheManager.getCache(CacheType.M_PUSH_ITEM_CACHE.getCacheName()).size();
    }

    @Override
    public long getCountOfPushMessageBoxRegistered() {
        return this.cacheManager.getCache(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName()).size();
    }

    /**
     * Looks the item up by uuid, which finds it only when it was stored under its uuid, as
     * initPushKeys does. A miss returns null with no database fallback.
     */
    @Override
    public String getPrivatePushKey(String uuid) throws PlatformException {
        try {
            PushKeyItem item = (PushKeyItem) this.cacheManager.get(CacheType.PUSH_KEY_CACHE.getCacheName(), uuid);
            if (item == null) {
                return null;
            } else {
                return item.getPrivatePushKey();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.CACHE, (short) 13012, e);
        }
    }

    /**
     * Cache-only typed read. A non-PushItem value under the key throws ClassCastException, which
     * is not wrapped here.
     */
    @Override
    public PushItem getMessage(CacheType cacheName, String key) throws PlatformException {
        PushItem pushItem = (PushItem) this.cacheManager.get(cacheName.getCacheName(), key);
        if (pushItem != null) {
            return pushItem;
        }
        return null;
    }

    /**
     * A cache hit returns true without checking serviceName. Only a miss asks the database, with
     * both values.
     */
    @Override
    public boolean checkPushKeyRegistered(String serviceName, String pushkey) throws PlatformException {
        PushKeyItem item = (PushKeyItem) this.cacheManager.get(CacheType.PUSH_KEY_CACHE.getCacheName(), pushkey);
        boolean flag = false;
        if (item == null) {
            flag = databaseMediator.checkPushKeyRegistered(serviceName, pushkey);
        } else
            flag = true;
        return flag;
    }

    /**
     * Cache-only check. serviceName plays no part in the result.
     */
    @Override
    public boolean checkPushKeyRegisteredInCache(String serviceName, String pushkey) throws PlatformException {
        PushKeyItem item = (PushKeyItem) this.cacheManager.get(CacheType.PUSH_KEY_CACHE.getCacheName(), pushkey);
        return item != null;
    }

    /**
     * PUSH_KEY_CACHE에 있는 Push Key와 UUID 항목을 refresh 한다.
     */
    @Override
    public void renewLifeCycleOfPushkeyFromOnlyCache(String pushKey, String uuid) throws PlatformException {
        // Both entries are refreshed, since initPushKeys stores the same item under the push key
        // and under the uuid.
        this.cacheManager.refresh(CacheType.PUSH_KEY_CACHE.getCacheName(), pushKey);
        this.cacheManager.refresh(CacheType.PUSH_KEY_CACHE.getCacheName(), uuid);
    }

    /**
     * Runs the cache manager's own cleanup.
     */
    @Override
    public void cleanup() {
        this.cacheManager.cleanup();
    }

    /**
     * Queues every item as an update under PUSH_ITEM_CACHE. Items whose log-queue flag is already
     * set are skipped by asyncPutMessages.
     */
    @Override
    public void notifyToDBAgent(List<PushItem> items) throws PlatformException {
        for (PushItem item : items) {
            notifyToDBAgent(CacheType.PUSH_ITEM_CACHE, item.getDeviceMessageUuid(), item);
        }

    }

    /**
     * Only queues. The cache itself is not written, so the item should already be cached for the
     * DB agent to find it.
     */
    @Override
    public void notifyToDBAgent(CacheType cacheName, String key, PushItem item) throws PlatformException {
        asyncPutMessages(cacheName, key, item, true);
    }

    /**
     * A box created here is added to the cache.
     */
    @Override
    public void putSentMessagesToPushKeyBox(String pushKey, List<PushItem> items) throws Exception {
        // Unlike putPushItemToPushItemBox, no lock is taken here, and the new box is cached before
        // any item is added to it.
        PushItemBox box = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
        if (box == null) {
            box = new PushItemBox(pushKey);
            this.cacheManager.put(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey, box);
        }
        box.putSentMessages(items);
    }

    /**
     * Empties only the sent bucket of the box. The other buckets and the cached items are kept.
     */
    @Override
    public void removeSentMessagesByPushKey(String pushKey) throws PlatformException {
        PushItemBox box = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
        if (box != null) {
            box.clearSentPushItems();
        }
    }

    /**
     * False both when the push key has no box and when the box does not hold the uuid as sent.
     */
    @Override
    public boolean existInSentMessages(String pushKey, String deviceMessageUuid) throws PlatformException {
        PushItemBox box = (PushItemBox) this.cacheManager.get(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName(), pushKey);
        if (box != null) {
            return box.existInSentMessages(deviceMessageUuid);
        }

        return false;
    }

    /**
     * Builds a text dump of three caches for monitoring. strTarget picks sections by prefix and
     * strKey picks a count, one entry, or everything.
     */
    @Override
    public String getMonitorInfo(String strTarget, String strKey) {
        StringBuffer ret = new StringBuffer();

        Cache<Object, Object> PushItemCache = this.cacheManager.getCache(CacheType.PUSH_ITEM_CACHE.getCacheName());
        Cache<Object, Object> PushMessageBoxCache = this.cacheManager.getCache(CacheType.PUSH_ITEM_BOX_CACHE.getCacheName());
        Cache<Object, Object> PushkeyCache = this.cacheManager.getCache(CacheType.PUSH_KEY_CACHE.getCacheName());

        // asMap gives live views. Iterating them is weakly consistent, so entries added or removed
        // during the dump may or may not show up.
        ConcurrentMap<Object, Object> PushItemCacheMap = PushItemCache.asMap();
        ConcurrentMap<Object, Object> PushMessageBoxCacheMap = PushMessageBoxCache.asMap();
        ConcurrentMap<Object, Object> PushkeyCacheMap = PushkeyCache.asMap();

        // A null target prints all three sections. Otherwise indexOf(...) == 0 acts as a prefix
        // test, so "pushItemX" also selects this section.
        if (strTarget == null || strTarget.indexOf("pushItem") == 0) {
            ret.append("1) PUSH_ITEM_CACHE : " + "\n");
            if (strKey != null) {
                // A key starting with "count", such as "countAll", prints the size instead of
                // looking up that key. No newline follows the count.
                if (strKey.indexOf("count") == 0) {
                    ret.append("count : " + PushItemCacheMap.size());
                } else {
                    PushItem value = (PushItem) PushItemCacheMap.get(strKey);
                    if (value != null) {
                        ret.append(strKey + "=" + PushItemToString(value) + "\n");
                    } else {
                        ret.append(strKey + "= null " + "\n");
                    }
                }
            } else {

                for (Object key : PushItemCacheMap.keySet()) {
                    PushItem value = (PushItem) PushItemCacheMap.get(key);
                    ret.append(key + "=" + PushItemToString(value) + "\n");
                }
            }
        }

        if (strTarget == null || strTarget.indexOf("msgBox") == 0) {
            ret.append("2) PUSH_ITEM_BOX_CACHE : " + "\n");
            if (strKey != null) {
                if (strKey.indexOf("count") == 0) {
                    ret.append("count : " + PushMessageBoxCacheMap.size());
                } else {
                    PushItemBox value = (PushItemBox) PushMessageBoxCacheMap.get(strKey);
                    if (value != null) {
                        ret.append(strKey + "=" + PushKeyMessageBoxToString(value) + "\n");
                    } else {
                        ret.append(strKey + "= null " + "\n");
                    }
                }
            } else {

                for (Object key : PushMessageBoxCacheMap.keySet()) {
                    PushItemBox value = (PushItemBox) PushMessageBoxCacheMap.get(key);
                    ret.append(key + "=" + PushKeyMessageBoxToString(value) + "\n");
                }
            }
        }
        if (strTarget == null || strTarget.indexOf("pushKey") == 0) {
            ret.append("3) PUSH_KEY_CACHE : " + "\n");
            if (strKey != null) {
                if (strKey.indexOf("count") == 0) {
                    ret.append("count : " + PushkeyCacheMap.size());
                } else {
                    // For push keys only presence is printed, as true or false, with no newline
                    // and no value.
                    ret.append(PushkeyCacheMap.containsKey(strKey));
                }
            } else {

                for (Object key : PushkeyCacheMap.keySet()) {
                    ret.append(key + ",");
                }
            }
        }

        PushItemCache = null;
        PushMessageBoxCache = null;
        PushkeyCache = null;
        PushItemCacheMap = null;
        PushMessageBoxCacheMap = null;
        PushkeyCacheMap = null;

        return ret.toString();
    }

    /**
     * Fixed field order, each field followed by ", ", including the last one.
     */
    private String PushItemToString(PushItem pi) {
        StringBuffer ret = new StringBuffer();
        ret.append("messageUuid:" + pi.getMessageUuid() + ", ");
        ret.append("messageType:" + pi.getMessageType() + ", ");
        ret.append("systemId:" + pi.getSystemId() + ", ");
        ret.append("deviceMessageUuid:" + pi.getDeviceMessageUuid() + ", ");
        ret.append("pushReceiver:" + pi.getPushReceiver() + ", ");
        ret.append("ppcPushKey:" + pi.getPpcPushKey() + ", ");
        ret.append("toPpc:" + pi.getToPpc() + ", ");
        ret.append("payload:" + pi.getPayload() + ", ");
        ret.append("ppcPushStatus:" + pi.getPpcPushStatus() + ", ");
        ret.append("lastUpdateDate:" + pi.getLastUpdateDate() + ", ");
        ret.append("ppcSendYn:" + pi.isPpcSendYn() + ", ");
        ret.append("reSendCnt:" + pi.getReSendCnt() + ", ");

        return ret.toString();
    }

    /**
     * Lists the box in five groups: items map keys, sent queue (labelled HoldingMessages), etc
     * queue, session-not-found keys and sent map keys. A header is printed only when its group is
     * non-empty.
     */
    private String PushKeyMessageBoxToString(PushItemBox pi) {
        StringBuffer ret = new StringBuffer();
        if (!pi.getPushItems().isEmpty()) {
            ret.append("\tMessages" + "\n");
        }
        for (Object key : pi.getPushItems().keySet()) {
            ret.append("\t" + key + ",");
        }

        // Queue entries are printed by message uuid, while map entries are printed by their map
        // keys.
        if (!pi.getSentPushItemQueue().isEmpty()) {
            ret.append("\n" + "\tHoldingMessages" + "\n");
        }
        for (PushItem key : pi.getSentPushItemQueue()) {
            ret.append("\t" + key.getMessageUuid() + ",");
        }
        if (!pi.getEtcPushItemQueue().isEmpty()) {
            ret.append("\n" + "\tEtcMessages" + "\n");
        }
        for (PushItem key : pi.getEtcPushItemQueue()) {
            ret.append("\t" + key.getMessageUuid() + ",");
        }
        if (!pi.getSessionNotFoundPushItems().isEmpty()) {
            ret.append("\n" + "\tSessionNotSearchedMessages" + "\n");
        }
        for (Object key : pi.getSessionNotFoundPushItems().keySet()) {
            ret.append("\t" + key + ",");
        }

        if (!pi.getSentPushItems().isEmpty()) {
            ret.append("\n" + "\tgetSentPushItems" + "\n");
        }
        for (Object key : pi.getSentPushItems().keySet()) {
            ret.append("\t" + key + ",");
        }

        return ret.toString();
    }

}
