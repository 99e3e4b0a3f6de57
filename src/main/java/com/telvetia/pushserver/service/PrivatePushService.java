/*
 * Delivers push items to a device over its MINA session, holds them when the session cannot take
 * them, and records the resulting status in the push cache. push handles a new batch: it checks
 * the session for an unavailable or persistent-request state, puts any held push-box items in
 * front, converts the batch for the session's version, and asks PushService for a status. Only
 * NO_ACK leads to a write, and both outcomes go to AwakeUpNotification with a flag. push2 sends a
 * follow-up batch and leaves the persistent-request flag set or cleared. noPush only forwards
 * items to the DB agent.
 */
package com.telvetia.pushserver.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.mwas.tas.bean.TasBean;
import com.telvetia.mwas.tas.push.PushService;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.management.session.SessionManagement;
import com.telvetia.pushserver.core.notification.AwakeUpNotification;
import com.telvetia.pushserver.core.transform.Transformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.ArrayUtils;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Private Push Service
 */
@Component
public class PrivatePushService {
    private static final Logger LOGGER = LoggerFactory.getLogger("push");
    /**
     * "push" receives service-level events, and "p" receives the per-message SENT and DEFERRED
     * detail lines.
     */
    private static final Logger LOGGER2 = LoggerFactory.getLogger("p");

    @Resource
    private SessionManagement sessionMgnt;

    @Autowired
    private PushService pushService;

    @Resource
    private PushServerContext context;

    @Resource
    private PushCache cache;
    
    @Resource
    private AwakeUpNotification notification;


    /**
     * 실시간 Push를 수행
     *
     * @param pushKey 푸시키
     * @param pushItemList 푸시수행대상
     */
    public void push(String pushKey, List<PushItem> pushItemList) {
        int holdingPushItemSize = 0;

        try {
            // PUSH KEY 로 세션조회하고 active 하지 않은 상태 : PUSH HOLD
            if (sessionMgnt.getSession(pushKey) != null && sessionMgnt.getSession(pushKey).isConnected()) {
                // 세션이 비활성화되어있는경우 PUSH HOLD
                if (sessionMgnt.isAvailable(pushKey) == false) {
                    // Both hold branches apply only to a connected session. A missing or
                    // disconnected session skips them and still reaches getStatus below. The early
                    // returns pass through finally, so held items still count toward the sent
                    // counter.
                    cache.updateMessagesPpcStatus(CacheType.PUSH_ITEM_CACHE, pushKey, pushItemList,
                            PushStatus.SENT_HOLD.getCode());
                    LOGGER2.info("Session is not available for PushKey[" + pushKey + "], so private push will be held");
                    return;
                } else if(sessionMgnt.isRequestPersistent(pushKey) == true) { // PERSISTENT REQUEST : PUSH HOLD
                    cache.updateMessagesPpcStatus(CacheType.PUSH_ITEM_CACHE, pushKey, pushItemList,
                            PushStatus.PERSISTEN_REQUEST.getCode());
                    LOGGER2.info("PushKey Session is in requestPersistent Status [" + pushKey + "], so, private push " +
                            "will be held");
                    return;
                }
            }

            // The session is looked up again here and may be null when none exists. It is passed
            // to getStatus and pushItem as it is.
            IoSession session = sessionMgnt.getSession(pushKey);

            // PUSH BOX에 PUSH HOLD 상태 메시지가 있다면 그 MESSAGE를 조회한다.
            List<PushItem> holdingPushList = cache.getHoldingMessagesFromPushBoxByPushKey(pushKey);
            // Held items go first and the new batch is appended to the list the cache returned, so
            // one response carries both. holdingPushItemSize lets finally count only the new
            // items: 2 held plus 3 new makes a batch of 5 and adds 3 to the counter.
            if (holdingPushList != null && !holdingPushList.isEmpty()) {
                holdingPushItemSize = holdingPushList.size();
                holdingPushList.addAll(pushItemList);
                pushItemList = holdingPushList;
            }
            // Nothing to send, so finally adds 0.
            if (pushItemList.isEmpty()) return;

            // The status returned by getStatus, not the result of a send, is written for every
            // item in the batch, held ones included.
            TasResponse response = Transformer.transform(pushItemList, sessionMgnt.getVersion(pushKey));
            int status = pushService.getStatus(session, pushKey, response);

            // 푸시원장 PPC전송여부 업데이트
            cache.updateMessagesPpcStatus(CacheType.PUSH_ITEM_CACHE, pushKey, pushItemList, status);

            LOGGER.debug("Push Key : [" + pushKey + "]");
            LOGGER.debug("Push Key Session Status : [" + status + "]");
            LOGGER.debug("Push Item Count : [" + pushItemList.size() + "]");
            // 처리할 Push 아이템이 있는 경우
            if (pushItemList.size() > 0) {
                LOGGER.debug("Message Type : [" + pushItemList.get(0).getMessageType() + "]");
                LOGGER.debug("Message UUID : [" + pushItemList.get(0).getMessageUuid() + "]");
                LOGGER.debug("Target Device ID : [" + pushItemList.get(0).getPushDeviceId() + "]");
                LOGGER.debug("Target Device Message UUID : [" + pushItemList.get(0).getDeviceMessageUuid() + "]");
            }

            // 세션 상태가 메시지를 전송할 수 있는 상태인 경우(NO_ACK)
            if (status == PushStatus.NO_ACK.getCode()) {

                // Only NO_ACK leads to a write. The detail logging that follows is best effort,
                // and a parse error there is logged without affecting the push.
                pushService.pushItem(pushKey, response, session);

                // 전송 메시지 상세 로그
                String payload = null;
                try {
                    // Each TasBean's data field is parsed as JSON just for the log line.
                    // recvUserIdnfrList is used first, with recvUserIdnfr as the fallback. tid is
                    // printed from an Integer, from a list through ArrayUtils, or as null for
                    // anything else. payload is declared outside the loop, so the error log shows
                    // the last payload read.
                    List<TasBean> pushItems = response.getBody("pushItemList", List.class);
                    for(TasBean pi : pushItems) {
                        payload = pi.getValue("data", String.class);

                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> map = mapper.readValue(payload,
                                new TypeReference<Map<String, Object>>(){});
                        Integer from = (Integer) map.get("userIdnfr");
                        String to = (String) map.get("recvUserIdnfrList");
                        if(to == null) to = String.valueOf(map.get("recvUserIdnfr"));
                        String message = (String) map.get("messageData");
                        String type = (String) map.get("type");
                        String tid;
                        if(map.get("tid") instanceof Integer) {
                            tid = String.valueOf(map.get("tid"));
                        } else if(map.get("tid") instanceof ArrayList) {
                            tid = ArrayUtils.toString(map.get("tid"));
                        } else {
                            tid = null;
                        }

                        LOGGER2.info("[SENT][" + pushKey + "][TID:" + tid + "][FROM:"
                                + from + "][TO:" + to + "][" + message + "][" + type + "][" + status + "]");
                    }
                } catch(Exception e) {
                    LOGGER2.error(payload, e);
                }
                LOGGER.info("[PUSH][{PRIVATE:SENT{UUID:" + pushItemList.get(0).getTo() + "}{"
                        + pushItemList.get(0).getType() +"}}]");
                // The two notification calls differ only in this flag: it is false here and true
                // in the deferred branch.
                notification.putAll(pushItemList, false);
                // 전송할 수 없는 상태의 경우(HOLD Status)
            } else {
                // 보류 메시지 상세 로그
                try {
                    // Same parsing as in the sent branch, but the lines are tagged DEFERRED and a
                    // failure logs only the exception message.
                    List<TasBean> pushItems = response.getBody("pushItemList", List.class);
                    for(TasBean pi : pushItems) {
                        String payload = pi.getValue("data", String.class);

                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> map = mapper.readValue(payload,
                                new TypeReference<Map<String, Object>>(){});
                        Integer from = (Integer) map.get("userIdnfr");
                        String to = (String) map.get("recvUserIdnfrList");
                        if(to == null) to = String.valueOf(map.get("recvUserIdnfr"));
                        String message = (String) map.get("messageData");
                        String type = (String) map.get("type");
                        String tid;
                        if(map.get("tid") instanceof Integer) {
                            tid = String.valueOf(map.get("tid"));
                        } else if(map.get("tid") instanceof ArrayList) {
                            tid = ArrayUtils.toString(map.get("tid"));
                        } else {
                            tid = null;
                        }

                        LOGGER2.info("[DEFERRED][" + pushKey + "][TID:" + tid + "][FROM:"
                                + from + "][TO:" + to + "][" + message + "][" + type + "][" + status + "]");
                    }
                } catch(Exception e) {
                    LOGGER2.error(e.getMessage(), e);
                }
                LOGGER.info("[PUSH][{PRIVATE:DEFERRED{UUID:" + pushItemList.get(0).getTo() + "}{"
                        + pushItemList.get(0).getType() +"}}][" + status + "]");
                notification.putAll(pushItemList, true);
            }
        } catch (Exception e) {
            // The whole batch is marked ETC_EXCEPTION, including merged held items if the merge
            // had already happened. The exception is rethrown wrapped in RuntimeException after
            // finally has updated the counter.
            LOGGER.error(e.getMessage(), e);
            e.printStackTrace();
            try {
                cache.updateMessagesPpcStatus(CacheType.PUSH_ITEM_CACHE, pushKey, pushItemList,
                        PushStatus.ETC_EXCEPTION.getCode());
            } catch (PlatformException e1) {
                e1.printStackTrace();
            }
            throw new RuntimeException(e);
        } finally {
            context.addSentMessageCnt(pushItemList.size() - holdingPushItemSize);
        }
    }

    /**
     * 2차 요청 메시지를 Push
     * @param pushKey
     * @param pushItemList
     * @param isPersistentResponse
     */
    public void push2(String pushKey, List<PushItem> pushItemList, boolean isPersistentResponse) {
        try {
            LOGGER.info("push2 start : " + pushKey);
            // A null or empty batch clears the persistent-request flag and returns without
            // touching the counter.
            if (pushItemList == null || pushItemList.isEmpty()) {
                LOGGER.info("push2 no itemList : " + pushKey);
                sessionMgnt.setRequestPersistent(pushKey, false);
                return;
            }

            // PUSH KEY 로 세션조회하고 active 하지 않은 상태 : PUSH HOLD
            if (sessionMgnt.getSession(pushKey) != null && sessionMgnt.getSession(pushKey).isConnected()
                    && sessionMgnt.isAvailable(pushKey) == false) {
                // Unlike push, only the unavailable state holds the batch here. A session with a
                // pending persistent request is still sent to.
                cache.updateMessagesPpcStatus(CacheType.PUSH_ITEM_CACHE, pushKey, pushItemList,
                        PushStatus.SENT_HOLD.getCode());
                sessionMgnt.setRequestPersistent(pushKey, false);
                LOGGER.info("push2 not available : " + pushKey);
                return;
            }


            IoSession session = sessionMgnt.getSession(pushKey);
            // There is no merge with held push-box items and no detail logging. As in push, the
            // status from getStatus is written for every item.
            TasResponse response = Transformer.transform(pushItemList, sessionMgnt.getVersion(pushKey));
            int status = pushService.getStatus(session, pushKey, response);
            LOGGER.info("push2 update status : " + pushKey);
            cache.updateMessagesPpcStatus(CacheType.PUSH_ITEM_CACHE, pushKey, pushItemList, status);

            if (status == PushStatus.NO_ACK.getCode()) {
                LOGGER.info("push2 before send: " + pushKey);
                pushService.pushItem(pushKey, response, session);
                LOGGER.info("push2 after send : " + pushKey);
            }

            // The whole batch is counted whatever the status, including batches that were not
            // written because the status was not NO_ACK.
            context.addSentMessageCnt(pushItemList.size());

            // A persistent response leaves the flag false, and any other response sets it true.
            // While the flag is true, push on a connected and available session holds new items
            // with PERSISTEN_REQUEST, until push2 runs again.
            sessionMgnt.setRequestPersistent(pushKey, !isPersistentResponse);
            int pushItemCount = pushItemList.size();
            if(pushItemCount > 0) {
                LOGGER.info("push2 end : " + pushKey + " (" + pushItemCount+ ") " +
                        pushItemList.get(0).getDeviceMessageUuid());
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            e.printStackTrace();
            try {
                cache.updateMessagesPpcStatus(CacheType.PUSH_ITEM_CACHE, pushKey, pushItemList,
                        PushStatus.ETC_EXCEPTION.getCode());
                // The flag is cleared only if the status update above succeeds; a
                // PlatformException there skips it.
                sessionMgnt.setRequestPersistent(pushKey, false);
            } catch (PlatformException e1) {
                e1.printStackTrace();
            }
            throw new RuntimeException(e);
        }
    }

    private void printout(List<PushItem> pushItemList) {
        for (PushItem item : pushItemList) {
            LOGGER.debug("device message id :" + item.getDeviceMessageUuid());
        }
    }

    // NO PUSH 노티 처리
    public void noPush(String pushKey, List<PushItem> pushItemList) throws PlatformException {
        // Items go straight to the DB agent, with no session lookup and no status change, and the
        // full list counts as sent. A PlatformException from the cache leaves the counter
        // unchanged.
        cache.notifyToDBAgent(pushItemList);

        context.addSentMessageCnt(pushItemList.size());
    }
}
