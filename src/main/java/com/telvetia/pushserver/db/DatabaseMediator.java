/*
 * Fronts the push server's database work as a Spring component, passing each call to an injected
 * async or sync executor. Batch writes of lists first go to the async executor; if that call
 * throws any Exception, the whole list is replayed one element at a time through the sync
 * executor, each element cast to MessagePushItem or PushItem. Single-row reads, push key lookups,
 * server registration and ID queries call the sync executor directly and return its result
 * unchanged. Exceptions from the sync executor are never caught here, so they reach the caller.
 */
package com.telvetia.pushserver.db;

import com.telvetia.mwas.tas.queue.item.KeepAliveItem;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.auth.encode.AuthValues;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.PushItemSearch;
import com.telvetia.pushserver.core.dto.PushStatus;
import com.telvetia.pushserver.core.message.MessagePushItem;
import com.telvetia.pushserver.db.queue.PushKeyItem;
import com.telvetia.pushserver.dto.ServiceConfDto;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DatabaseMediator {

    /**
     * Logger looked up by the category name "db" rather than by this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("db");

    /**
     * Receives every list write, and every array write except insertPushItems.
     */
    @Resource
    private AsyncDatabaseExecutor asyncDatabaseExecutor;

    /**
     * Serves reads, single-item writes and the per-element fallback when an async batch throws.
     */
    @Resource
    private SyncDatabaseExecutor syncDatabaseExecutor;

    @Resource
    private PushMessageDatabaseManager pushMessageDatabaseManager;

    /* BEGIN INSERT OPERATION */
    public PushItem getPushItem(String messageUuid) {
        return syncDatabaseExecutor.getPushItem(messageUuid);
    }

    /**
     * The inserted flag makes repeat calls with the same item do nothing; it is set only after the
     * insert returns, so an insert that throws leaves it false and a later call tries again.
     */
    public void insertPushItemImmediately(PushItem item) {
        if(!item.isInserted()) {
            syncDatabaseExecutor.insertPushItem(item);
            item.setInserted(true);
        }
    }

    /**
     * Skips items already flagged inserted; this method reads the flag but leaves setting it to
     * other code such as insertPushDeviceWithMessagePushItems.
     */
    public void insertMessagePushItemImmediately(MessagePushItem item) {
        if(!item.isInserted()) {
            syncDatabaseExecutor.insertMessagePushItem(item);
        }
    }

    /**
     * No fallback here, so any exception from the async executor reaches the caller.
     */
    public void insertMessagePushItems(MessagePushItem[] items) {
        asyncDatabaseExecutor.insertMessagePushItems(items);
    }

    @Deprecated
    public void insertMessagePushItems(List<?> items) {
        asyncDatabaseExecutor.insertMessagePushItems(items);
    }

    /**
     * On any Exception from the batch, every element is inserted again singly in list order: for
     * three items, three sync calls. An element that is not a MessagePushItem throws
     * ClassCastException out of the catch, and a failing sync insert stops the items after it.
     */
    public void insertPushGroupWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushGroupWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem mPushItem = (MessagePushItem) items.get(i);
                syncDatabaseExecutor.insertPushGroupWithMessagePushItem(mPushItem);
            }
        }
    }

    /**
     * Same batch-then-per-item fallback as insertPushGroupWithMessagePushItems, for push data
     * rows.
     */
    public void insertPushDataWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDataWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem mPushItem = (MessagePushItem) items.get(i);
                syncDatabaseExecutor.insertPushDataWithMessagePushItem(mPushItem);
            }
        }
    }

    /**
     * The fallback expands each message into its PushItems and writes one device row per PushItem;
     * only after all of a message's rows are written is the message flagged inserted. The async
     * path does not set the flag in this method.
     */
    public void insertPushDeviceWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem pushItem = (MessagePushItem) items.get(i);
                for (PushItem item : pushItem.getPushItems()) {
                    syncDatabaseExecutor.insertPushDeviceWithPushItem(item);
                }

                pushItem.setInserted(true);
            }
        }
    }

    /**
     * The fallback writes one PPC status row per PushItem of each message, without touching the
     * inserted flag.
     */
    public void insertPushDevicePpcStatusWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDevicePpcStatusWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem pushItem = (MessagePushItem) items.get(i);
                for (PushItem item : pushItem.getPushItems()) {
                    syncDatabaseExecutor.insertPushDevicePpcStatusWithPushItem(item);
                }
            }
        }
    }

    /**
     * Same per-PushItem fallback as the PPC variant, for GCM status rows.
     */
    public void insertPushDeviceGcmStatusWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceGcmStatusWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem pushItem = (MessagePushItem) items.get(i);
                for (PushItem item : pushItem.getPushItems()) {
                    syncDatabaseExecutor.insertPushDeviceGcmStatusWithPushItem(item);
                }
            }
        }
    }

    /**
     * Same per-PushItem fallback as the PPC variant, for APNS status rows.
     */
    public void insertPushDeviceApnsStatusWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceApnsStatusWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem pushItem = (MessagePushItem) items.get(i);
                for (PushItem item : pushItem.getPushItems()) {
                    syncDatabaseExecutor.insertPushDeviceApnsStatusWithPushItem(item);
                }
            }
        }
    }

    /**
     * Success-status counterpart of the PPC method above, with the same per-PushItem fallback.
     */
    public void insertPushDeviceSuccessPpcStatusWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceSuccessPpcStatusWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem pushItem = (MessagePushItem) items.get(i);
                for (PushItem item : pushItem.getPushItems()) {
                    syncDatabaseExecutor.insertPushDeviceSuccessPpcStatusWithPushItem(item);
                }
            }
        }
    }

    /**
     * GCM success-status rows, with the same fallback shape.
     */
    public void insertPushDeviceSuccessGcmStatusWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceSuccessGcmStatusWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem pushItem = (MessagePushItem) items.get(i);
                for (PushItem item : pushItem.getPushItems()) {
                    syncDatabaseExecutor.insertPushDeviceSuccessGcmStatusWithPushItem(item);
                }
            }
        }
    }

    /**
     * APNS success-status rows, with the same fallback shape.
     */
    public void insertPushDeviceSuccessApnsStatusWithMessagePushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceSuccessApnsStatusWithMessagePushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                MessagePushItem pushItem = (MessagePushItem) items.get(i);
                for (PushItem item : pushItem.getPushItems()) {
                    syncDatabaseExecutor.insertPushDeviceSuccessApnsStatusWithPushItem(item);
                }
            }
        }
    }

    /**
     * Elements here must be PushItem rather than MessagePushItem; the fallback casts each one and
     * inserts it singly.
     */
    public void insertPushGroupWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushGroupWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushGroupWithPushItem(item);
            }
        }
    }

    /**
     * Push data rows for PushItem lists, with the single-item fallback.
     */
    public void insertPushDataWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDataWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDataWithPushItem(item);
            }
        }
    }

    /**
     * Device rows for PushItem lists; unlike the MessagePushItem variant, no inserted flag is set.
     */
    public void insertPushDeviceWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDeviceWithPushItem(item);
            }
        }
    }

    /**
     * Writes PPC, GCM and APNS status rows through the sync executor in that order; if one throws,
     * the later ones are not attempted.
     */
    public void insertPushDeviceStatusWithPushItem(PushItem item) {
        syncDatabaseExecutor.insertPushDevicePpcStatusWithPushItem(item);
        syncDatabaseExecutor.insertPushDeviceGcmStatusWithPushItem(item);
        syncDatabaseExecutor.insertPushDeviceApnsStatusWithPushItem(item);
    }

    /**
     * PPC status rows for PushItem lists, with the single-item fallback.
     */
    public void insertPushDevicePpcStatusWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDevicePpcStatusWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDevicePpcStatusWithPushItem(item);
            }
        }
    }

    /**
     * Both the batch and the fallback use the executor's ForActivemq methods, so the two paths
     * stay on the same variant.
     */
    public void insertPushDevicePpcStatusWithPushItemsForActivemq(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDevicePpcStatusWithPushItemsForActivemq(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDevicePpcStatusWithPushItemForActivemq(item);
            }
        }
    }

    /**
     * GCM status rows, with the single-item fallback.
     */
    public void insertPushDeviceGcmStatusWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceGcmStatusWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDeviceGcmStatusWithPushItem(item);
            }
        }
    }

    /**
     * GCM counterpart of the ForActivemq PPC method, keeping both paths on that variant.
     */
    public void insertPushDeviceGcmStatusWithPushItemsForActivemq(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceGcmStatusWithPushItemsForActivemq(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDeviceGcmStatusWithPushItemForActivemq(item);
            }
        }
    }

    /**
     * APNS status rows, with the single-item fallback.
     */
    public void insertPushDeviceApnsStatusWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceApnsStatusWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDeviceApnsStatusWithPushItem(item);
            }
        }
    }

    /**
     * APNS counterpart of the ForActivemq PPC method, keeping both paths on that variant.
     */
    public void insertPushDeviceApnsStatusWithPushItemsForActivemq(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceApnsStatusWithPushItemsForActivemq(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDeviceApnsStatusWithPushItemForActivemq(item);
            }
        }
    }

    /**
     * PPC success-status rows, with the single-item fallback.
     */
    public void insertPushDeviceSuccessPpcStatusWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceSuccessPpcStatusWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDeviceSuccessPpcStatusWithPushItem(item);
            }
        }
    }

    /**
     * GCM success-status rows, with the single-item fallback.
     */
    public void insertPushDeviceSuccessGcmStatusWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceSuccessGcmStatusWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDeviceSuccessGcmStatusWithPushItem(item);
            }
        }
    }

    /**
     * APNS success-status rows, with the single-item fallback.
     */
    public void insertPushDeviceSuccessApnsStatusWithPushItems(List<?> items) {
        try {
            asyncDatabaseExecutor.insertPushDeviceSuccessApnsStatusWithPushItems(items);
        } catch (Exception e) {
            for (int i = 0; i < items.size(); i++) {
                PushItem item = (PushItem) items.get(i);
                syncDatabaseExecutor.insertPushDeviceSuccessApnsStatusWithPushItem(item);
            }
        }
    }

    /**
     * Delegates to the executor's deletePushDevicePrgressPpcStatusWithPushItems with no fallback,
     * so exceptions reach the caller.
     */
    public void deletePushDeviceSuccessPpcStatusWithPushItems(List<?> items) {
        asyncDatabaseExecutor.deletePushDevicePrgressPpcStatusWithPushItems(items);
    }

    /**
     * GCM counterpart, calling deletePushDevicePrgressGcmStatusWithPushItems with no fallback.
     */
    public void deletePushDeviceSuccessGcmStatusWithPushItems(List<?> items) {
        asyncDatabaseExecutor.deletePushDevicePrgressGcmStatusWithPushItems(items);
    }

    /**
     * APNS counterpart, calling deletePushDevicePrgressApnsStatusWithPushItems with no fallback.
     */
    public void deletePushDeviceSuccessApnsStatusWithPushItems(List<?> items) {
        asyncDatabaseExecutor.deletePushDevicePrgressApnsStatusWithPushItems(items);
    }

    /**
     * The array overload goes to the sync executor, while the deprecated List overload below goes
     * to the async executor.
     */
    public void insertPushItems(PushItem[] items) {
        syncDatabaseExecutor.insertPushItems(items);
    }

    @Deprecated
    public void insertPushItems(List<?> items) {
        asyncDatabaseExecutor.insertPushItems(items);
    }

    /**
     * The single-item update runs on the sync executor, whereas the array overload below is passed
     * to the async executor.
     */
    public void updatePushItemImmediately(PushItem item) {
        syncDatabaseExecutor.updatePushItems(item);
    }

    public void updatePushItemsImmediately(PushItem[] items) {
        asyncDatabaseExecutor.updatePushItems(items);
    }

    /**
     * List updates go to the async executor with no fallback.
     */
    public void updatePushItems(List<?> items) {
        asyncDatabaseExecutor.updatePushItems(items);
    }

    /**
     * Status history arrays and lists both go to the async executor without a fallback.
     */
    public void insertPushHistory(PushStatus[] status) {
        asyncDatabaseExecutor.insertPushHistory(status);
    }

    public void insertPushHistory(List<?> statusList) {
        asyncDatabaseExecutor.insertPushHistory(statusList);
    }

    public void insertPrivatePushKey(PushKeyItem item) {
        syncDatabaseExecutor.insertPrivatePushKey(item);
    }

    public void updateGcmApnsKey(PushKeyItem item) {
        syncDatabaseExecutor.updateGcmApnsKey(item);
    }

    /**
     * The array of key updates goes to the async executor; the single-item overload above uses the
     * sync executor.
     */
    public void updateGcmApnsKey(PushKeyItem[] items) {
        asyncDatabaseExecutor.updateGcmApnsKey(items);
    }

    public List<PushKeyItem> getPushKeyMaps() {
        return syncDatabaseExecutor.getPushKeyMaps();
    }

    public PushKeyItem getPushKey(String pushKey) {
        return syncDatabaseExecutor.getPushKey(pushKey);
    }

    /**
     * Maps to checkPushKeyAvailableInServiceName and returns its boolean unchanged.
     */
    public boolean checkPushKeyRegistered(String serviceName, String pushKey) {
        return syncDatabaseExecutor.checkPushKeyAvailableInServiceName(serviceName, pushKey);
    }

    public List<AuthValues> getAuthValues() {
        return syncDatabaseExecutor.getAuthValues();
    }

    public List<Map<String, Object>> getDeviceUsedByServiceName() {
        return syncDatabaseExecutor.getDeviceUsedByServiceName();
    }

    /* END INSERT OPERATION */

    /* BEGIN SELECT STATUS */
    public PushItem getPushStatus(String messageUuid) {
        return syncDatabaseExecutor.getPushStatus(messageUuid);
    }

    public List<PushItem> getPushStatusWithPushGroupKey(String pushGroupKey) {
        return syncDatabaseExecutor.getPushStatusWithPushGroupKey(pushGroupKey);
    }

    public List<PushItem> getPushStatusByMessageUuids(List<String> messageUuids) {
        return syncDatabaseExecutor.getPushStatusByMessageUuids(messageUuids);
    }

    public PushItem getPushPpcStatus(String messageUuid) {
        return syncDatabaseExecutor.getPushPpcStatus(messageUuid);
    }

    public PushItem getPushGcmStatus(String messageUuid) {
        return syncDatabaseExecutor.getPushGcmStatus(messageUuid);
    }

    public PushItem getPushApnsStatus(String messageUuid) {
        return syncDatabaseExecutor.getPushApnsStatus(messageUuid);
    }

    /* END SELECT STATUS */

    /* BEGIN SELECT MESSAGE */
    public List<PushItem> getPpcItemListByPushKey(int systemRegId, String pushKey, String lastSearchId,
            int pageSize, int pushDataValidPeriod) {
        // Passes the paging arguments lastSearchId and pageSize and the pushDataValidPeriod
        // through unchanged.
        return syncDatabaseExecutor.getPpcItemListByPushKey(systemRegId, pushKey, lastSearchId, pageSize,
                pushDataValidPeriod);
    }

    public List<PushItem> getPpcItemListNotYetMovedToOtherServerByPushKey(int systemRegId, String pushkey,
            int pushDataValidPeriod) {
        return syncDatabaseExecutor.getPpcItemListNotYetMovedToOtherServerByPushKey(systemRegId, pushkey,
                pushDataValidPeriod);
    }

    /**
     * Deprecated overload that adds deviceMessageUuids and passes them to the executor's matching
     * overload.
     */
    @Deprecated
    public List<PushItem> getPpcItemListByPushKey(int systemRegId, String pushkey,
            List<String> deviceMessageUuids, String lastSearchId, int pageSize, int pushDataValidPeriod) {
        return syncDatabaseExecutor.getPpcItemListByPushKey(systemRegId, pushkey, deviceMessageUuids,
                lastSearchId, pageSize, pushDataValidPeriod);
    }

    public PushItemSearch getPushItemSizeByPushKey(String pushkey, int pageSize) {
        return syncDatabaseExecutor.getPushItemSizeByPushKey(pushkey, pageSize);
    }

    public boolean pushKeyExists(String pushKey) {
        return syncDatabaseExecutor.pushKeyExists(pushKey);
    }

    /**
     * Maps to the executor's getPushKeyByDeviceUuid.
     */
    public PushKeyItem getPushKeyItemByDeviceUuid(String deviceUuid) {
        return syncDatabaseExecutor.getPushKeyByDeviceUuid(deviceUuid);
    }

    /**
     * Store KeepAlive message in the db.
     *
     * @param list keepAlive item list
     * @throws com.telvetia.platform.exception.PlatformException
     */
    public void insertKeepAlive(List<KeepAliveItem> list, String serverInfo) throws PlatformException {

        // Hands the whole keep-alive list and serverInfo to the async executor in one call;
        // PlatformException is declared but not caught here.
        asyncDatabaseExecutor.insertKeepAliveMessage(list, serverInfo);
    }

    public void saveServerInfo(String systemId, String ip, String port) {
        // Insert-or-update keyed by systemId: when checkPushServerExist is false a new row gets ip
        // and port, otherwise the existing row's ip and port are updated.
        if(! syncDatabaseExecutor.checkPushServerExist(systemId)) {
            syncDatabaseExecutor.insertServerInfo(systemId, ip, port);
        } else {
            syncDatabaseExecutor.updateServerInfo(systemId, ip, port);
        }
    }

    public long getServerRegId(String systemId) {
        return syncDatabaseExecutor.getServerRegId(systemId);
    }

    public void inActiveServerInfo(String systemId) {
        // Marks the server through updateServerStatusInfo with the fixed status value 30.
        syncDatabaseExecutor.updateServerStatusInfo(systemId, 30);
    }

    public void makeRelationshipInData(String systemId) {
        // Each makeRelationship method is a one-call pass-through keyed by systemId; the progress
        // and success variants map to the executor's methods ending in Status.
        syncDatabaseExecutor.makeRelationshipInData(systemId);
    }

    public void makeRelationshipInDevice(String systemId) {
        syncDatabaseExecutor.makeRelationshipInDevice(systemId);
    }

    public void makeRelationshipInProgress(String systemId) {
        syncDatabaseExecutor.makeRelationshipInProgressStatus(systemId);
    }

    public void makeRelationshipInSuccess(String systemId) {
        syncDatabaseExecutor.makeRelationshipInSuccessStatus(systemId);
    }

    public void makeNotiMessage(PushItem message, String deviceType, String pushKey) {
        // Passes the message with its device type and push key to the sync executor in one call.
        syncDatabaseExecutor.makeNotiMessage(message, deviceType, pushKey);
    }

    public long getMaxIdentityOfPushGroupId(int systemRegId) {
        // Max-identity queries for group, data and device IDs, each scoped by systemRegId and
        // returned as the executor's long.
        return syncDatabaseExecutor.getMaxIdentityOfPushGroupId(systemRegId);
    }

    public long getMaxIdentityOfPushDataId(int systemRegId) {
        return syncDatabaseExecutor.getMaxIdentityOfPushDataId(systemRegId);
    }

    public long getMaxIdentityOfPushDeviceId(int systemRegId) {
        return syncDatabaseExecutor.getMaxIdentityOfPushDeviceId(systemRegId);
    }

    // 서비스의 푸시 설정 정보 ID 가져오기
    public long getServiceConfigInfoId(String service) {
        // Same lookup name as ManagementDao.getServiceConfigInfoId, but served here by the sync
        // executor.
        return syncDatabaseExecutor.getServiceConfigInfoId(service);
    }

    // 서비스의 푸시 설정 UPDATE하기
    public void serviceConfUpdate(ServiceConfDto serviceConfDto) {
        // Sends the whole DTO to the sync executor in one call.
        syncDatabaseExecutor.serviceConfUpdate(serviceConfDto);
    }


}
