/*
 * Declares the store operations used when a push request is created and tracked: inserting a push
 * group, its data and its target devices, then inserting, updating or deleting per-channel
 * progress and success status, and reading results back by message UUID or push group key. It also
 * covers push key lookups, push server registration, notification messages, feedback and config
 * reads. Several signatures repeat those of PsDao (feedback, configs, status lookups, PC version),
 * but this is a separate interface, so each can be backed by its own implementation.
 */
package com.telvetia.pushserver.core.dao;

import com.telvetia.pushserver.core.auth.encode.AuthValues;
import com.telvetia.pushserver.core.dto.DeviceHistoryLog;
import com.telvetia.pushserver.core.dto.PcVersion;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.PushItemSearch;
import com.telvetia.pushserver.core.dto.PushStatus;
import com.telvetia.pushserver.core.key.PushKeyItem;
import com.telvetia.pushserver.core.message.MessagePushItem;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public interface PushDao {

    void insertPushGroup(PushItem pushItem);

    void insertPushData(PushItem pushItem);

    void insertPushDataMap(Map<String, Object> paramMap);

    void insertPushDevice(PushItem pushItem);

    /**
     * Counterparts of insertPushGroup and insertPushData that take a MessagePushItem instead of a
     * PushItem, with a Map form of the data insert alongside.
     */
    void insertPushGroupWithMessagePushItem(MessagePushItem messagePushItem);

    void insertPushDataWithMessagePushItem(MessagePushItem messagePushItem);

    void insertPushDataWithMessagePushItemMap(Map<String, Object> paramMap);

    void insertPrivatePushStatus(PushItem pushItem);

    void insertGcmPushStatus(PushItem pushItem);

    void insertApnsPushStatus(PushItem pushItem);

    void insertPrivatePushSuccessStatus(PushItem pushItem);

    void insertGcmPushSuccessStatus(PushItem pushItem);

    void insertApnsPushSuccessStatus(PushItem pushItem);

    /**
     * Success status has insert and delete methods per channel, while progress status has insert
     * and update methods instead.
     */
    void deletePrivatePushSuccessStatus(PushItem pushItem);

    void deleteGcmPushSuccessStatus(PushItem pushItem);

    void deleteApnsPushSuccessStatus(PushItem pushItem);

    void insertPushServerInfo(Map<String, Object> paramMap);

    void insertPushHistory(PushStatus pushStatus);

    void insertKeepAliveMessage(Map<String, Object> paramMap);

    void insertPushKeyMap(PushKeyItem pushKeyItem);

    void insertNotificationMessage(Map<String, Object> paramMap);

    void updatePushStatus(Map<String, Object> paramMap);

    void updatePrivatePushStatus(PushItem pushItem);

    void updateGcmPushStatus(PushItem pushItem);

    void updateApnsPushStatus(PushItem pushItem);

    void updatePushServerInfo(Map<String, Object> paramMap);

    void updatePushServerStatus(Map<String, Object> paramMap);

    void updatePushKeyMap(PushKeyItem pushKeyItem);

    /**
     * These take only an id string, so what value the column gets set to is decided entirely by
     * the implementation.
     */
    void updatePushGroupIdInPushData(String pushGroupId);

    void updatePushIdInPushDevice(String pushId);

    void updatePushDeviceIdInPushProgressStatus(String pushDeviceId);

    void updatePushDeviceIdInPushSuccessStatus(String pushDeviceId);

    void updateNotificationMessage(Map<String, Object> paramMap);

    List<PushKeyItem> getPushKeyMaps();

    PushKeyItem getPushKeyByPushKey(String pushKey);

    PushKeyItem getPushKeyByDeviceUuid(String deviceUuid);

    boolean pushKeyExists(String pushKey);

    boolean checkPushKeyAvailableInServiceName(Map<String, Object> paramMap);

    /**
     * A Boolean object rather than boolean, so a null result must be checked before unboxing to
     * avoid a NullPointerException.
     */
    Boolean checkPushServerExist(String serverId);

    Boolean checkNotificationMessage(Map<String, Object> paramMap);

    List<CaseInsensitiveMap> getPublicConfigs();

    List<CaseInsensitiveMap> getServiceConfigs();

    /**
     * Looked up per application key and returned as a CaseInsensitiveMap row, so any keystore
     * fields arrive as untyped values the caller must cast.
     */
    CaseInsensitiveMap getApnsKeyStore(String applicationKey);

    CaseInsensitiveMap getNotificationConfig();

    List<AuthValues> getAuthValues();

    List<PushItem> getPpcItemListByPushKey(Map<String, Object> paramMap);

    /**
     * Returns a single PushItemSearch rather than a list, taking the same kind of map argument as
     * getPpcItemListByPushKey.
     */
    PushItemSearch getPushItemSizeByPushKey(Map<String, Object> paramMap);

    List<PushItem> getPpcItemListNotYetMovedToOtherServerByPushKey(Map<String, Object> paramMap);

    List<PushItem> getPpcItemListByPushKeyWithMap(Map<String, Object> paramMap);

    PushItem getPushItem(String messageUuid);

    PushItem getPushStatus(String messageUuid);

    PushItem getPushPpcStatus(String messageUuid);

    PushItem getPushGcmStatus(String messageUuid);

    PushItem getPushApnsStatus(String messageUuid);

    List<PushItem> getPushStatusWithPushGroupKey(String pushGroupKey);
    
    List<PushItem> getPushStatusByMessageUuids(List<String> messageUuids);

    List<Map<String, Object>> getDeviceUsedCntByServiceName();

    int getFeedbackCount(Map<String, Object> paramMap);

    void insertFeedback(Map<String, Object> paramMap);

    void updateFeedback(Map<String, Object> paramMap);

    void deleteFeedback(Map<String, Object> paramMap);

    List<DeviceHistoryLog> getDeviceHistoryLog();

    PcVersion getLatestPcVersionInfo();

    /**
     * Each takes an int userId and returns a long, wide enough for identities beyond the int
     * range.
     */
    long getMaxIdentityOfPushGroupId(int userId);

    long getMaxIdentityOfPushDataId(int userId);

    long getMaxIdentityOfPushDeviceId(int userId);

    long getServerRegId(String serverId);
}
