/*
 * Declares the store operations the push server core relies on for push items, per-channel send
 * status, push key mappings, configuration, statistics, feedback and device lookups, with no logic
 * of its own. Arguments arrive either as typed objects such as PushItem or as String-keyed maps
 * whose expected keys are fixed by the implementation. Many results come back as
 * CaseInsensitiveMap rows instead of typed objects. Most item queries and status updates come in
 * parallel Ppc, Gcm and Apns forms with matching signatures, so a caller has to pick the matching
 * method by name.
 */
package com.telvetia.pushserver.core.dao;

import com.telvetia.pushserver.core.dto.DeviceHistoryLog;
import com.telvetia.pushserver.core.dto.DeviceInfo;
import com.telvetia.pushserver.core.dto.PcVersion;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.PushKeyInfo;
import com.telvetia.pushserver.core.dto.SmmsItem;
import com.telvetia.pushserver.core.dto.SummaryCnt;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.springframework.transaction.annotation.Transactional;

public interface PsDao {

    List<PushItem> getPushItemListToPush(PushItem pushItem);
    
    /**
     * The status is a plain int with no enum to limit it, so callers must pass the same numeric
     * codes the stored rows use.
     */
    List<PushItem> getPpcPushItemListByStatus(int status);

    List<PushItem> getGcmPushItemListByStatus(int status);

    List<PushItem> getApnsPushItemListByStatus(int status);

    List<PushItem> getPpcItemListToPushByPushKey(String pushKey);

    List<PushItem> getHoldingPpcItemListByPushKey(String pushKey);

    List<SummaryCnt> getSummaryCntByPushKey(String pushKey);

    List<SummaryCnt> getSummaryCntByPushKeyInHoldStatus(String pushKey);

    void updatePushItemStatus(PushItem pushItem);

    void updatePpcPushItemStatus(PushItem pushItem);

    void updateGcmPushItemStatus(PushItem pushItem);

    void updateApnsPushItemStatus(PushItem pushItem);

    void updateApnsPushItemStatusWithFailCount(PushItem pushItem);

    void updateGcmPushItemStatusWithFailCount(PushItem pushItem);

    PcVersion getLatestPcVersionInfo();

    /**
     * Rows come back as raw CaseInsensitiveMap, so a column key can be read in any letter case,
     * and every value is an untyped Object the caller must cast.
     */
    List<CaseInsensitiveMap> getPushKeyMaps();

    CaseInsensitiveMap getPushKeyMap(Map<String, Object> paramMap);

    void insertPushKeyMap(Map<String, Object> paramMap);
    
    void updatePushKeyMap(Map<String, Object> paramMap);
    
    List<CaseInsensitiveMap> getPublicConfigs();

    List<CaseInsensitiveMap> getServiceConfigs();

    int cleanPushKeyMap(Map<String, Object> paramMap);

    int cleanPushData(Map<String, Object> paramMap);


    List<CaseInsensitiveMap> getPpcStatistics(Map<String, Object> paramMap);

    List<CaseInsensitiveMap> getGcmStatistics(Map<String, Object> paramMap);

    List<CaseInsensitiveMap> getApnsStatistics(Map<String, Object> paramMap);

    void insertStatistics(Map<String, Object> paramMap);


    int getFeedbackCount(Map<String, Object> paramMap);

    void insertFeedback(Map<String, Object> paramMap);

    void updateFeedback(Map<String, Object> paramMap);

    void deleteFeedback(Map<String, Object> paramMap);

    List<DeviceHistoryLog> getDeviceHistoryLog();

    void updatePushItemStatusForSmsShooted(Map<String, Object> paramMap);

    List<SmmsItem> getFailedPushItemListForYuhanUnivertisy(Map<String, Object> map);

    void shootToLGuPlus(Map<String, Object> map);

    List<SmmsItem> getFailedPushItemListForHanKiUniv(Map<String, Object> map);

    void shootToUmsInsert(Map<String, Object> map);

    void shootToUmsUpdate(Map<String, Object> map);

    List<Map<String, Object>> getHanKiUnivStatistics();

    void HanKiUnivStatisticsInsert(Map<String, Object> map);

    List<PushItem> getWakeupImmediateMessageList(Map<String, Object> map);

    List<PushItem> getWakeupMessageListAfterSeconds(Map<String, Object> map);

    DeviceInfo getDeviceInfo(String userDeviceId);

    /**
     * Spring applies this transaction when the call goes through an interface-based proxy; a call
     * made directly on the implementation, or from inside it, runs without one.
     */
    @Transactional
    void insertPUSH_KEY_INFO(PushKeyInfo pushKeyInfo);

    @Transactional
    void updatePUSH_KEY_INFO(PushKeyInfo pushKeyInfo);

    boolean checkPushKeyInfo(String applicationId);

    @Transactional
    void insertMPPS_PUSH_DATA(PushItem pushItem);

    @Transactional
    void insertMPPS_NOTI_MSG(Map<String, Object> map);

    @Transactional
    void updateMPPS_NOTI_MSG(Map<String, Object> map);

    /**
     * Returns a Boolean object, unlike the primitive boolean of checkPushKeyInfo, so a null result
     * makes unboxing throw a NullPointerException unless the caller checks for it first.
     */
    Boolean checkMPPS_NOTI_MSG(Map<String, Object> map);

    @Transactional
    void updateMPPS_Push_Data_Noti_YN(Map<String, Object> map);

    Boolean checkPushItemWithMessageUuid(String messageUuid);

    PushItem getPushStatus(String messageUuid);

    PushItem getPushPpcStatus(String messageUuid);

    PushItem getPushGcmStatus(String messageUuid);

    PushItem getPushApnsStatus(String messageUuid);

    List<PushItem> getPushStatusWithPushGroupKey(String pushGroupKey);
    
    /**
     * Batch form of getPushStatus, answering for many message UUIDs in one call instead of one
     * call per UUID.
     */
    List<PushItem> getPushStatusByMessageUuids(List<String> messageUuids);
}
