/*
 * Sends push items through Google Cloud Messaging, records a numeric status on each item, and
 * queues failed items for resending. Items arrive as a list in a Camel message body or inside a
 * queue item, and each one goes through send. send looks up a per-receiver API key, converts the
 * payload, calls the GCM sender and maps the result or exception to a status code. Its finally
 * step hands the item to handleStatus, which uses the item's fail count and the shared resend map
 * in PushServerContext to decide whether the item stays queued. A scheduled task resends
 * everything in that map, so one item can pass through send several times.
 */
package com.telvetia.pushserver.service;

import com.google.android.gcm.server.InvalidRequestException;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.config.RuntimeConfiguration;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dao.PsDao;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.queue.item.PushItemList;
import com.telvetia.pushserver.service.converter.PayloadConverter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.camel.Message;
import org.apache.ibatis.session.SqlSession;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * GCM Push를 수행 서비스
 */
@Component
public class GcmPushService {

    private static final Logger LOGGER = LoggerFactory.getLogger("push");

    /**
     * Suffix of the configuration key. send puts the lower-cased push receiver and a dot in front
     * of it, so receiver "Svc" gives "svc.gcm.apiKey".
     */
    private static final String GCM_API_KEY = "gcm.apiKey";

    @Autowired
    private RuntimeConfiguration rc;

    @Resource(name = "gcmPayloadConverter")
    private PayloadConverter converter;

    @Resource(name = "sqlSession")
    private SqlSession sqlSession;

    @Resource
    private PushCache cache;


    @Resource
    private PushServerContext context;

    /**
     * GCM Push를 수행
     *
     * @param message 요청 메시지
     */
    public void onMessageReceived(Message message) {
        LOGGER.info("----------------------------------------------------------------------------------------");
        LOGGER.info(">>>>>>>>>> PUSH REQ [" + message.getExchange().getFromEndpoint() + "]");
        // The body is cast unchecked. A PlatformException from one item is logged and the loop
        // moves on to the next.
        List<PushItem> pushItemList = (List<PushItem>) message.getBody();


        for (PushItem pushItem : pushItemList) {
            try {
                send(pushItem);
            } catch (PlatformException e) {
                LOGGER.error("gcmPushService", e);
            }
        }
    }

    /**
     * Queue entry point. The item must be a PushItemList, or the cast throws ClassCastException.
     * The GCM counter grows by the whole list size before any item is sent, so it counts received
     * items, not successful ones.
     */
    public void onMessageReceived(QueueItem item) throws PlatformException  {
        LOGGER.debug("QueueItem is received by GcmPushService");

        List<PushItem> pushItemList = ((PushItemList)item).getItemList();

        context.addGcmMessageCnt(pushItemList.size());

        for (PushItem pushItem : pushItemList) {
            try {
                send(pushItem);
            } catch (PlatformException e) {
                LOGGER.error("gcmPushService", e);
            }
        }
    }



    /**
     * FeedBack Table에 Data Insert
     *
     * @param pushReceiver 푸시 수신자
     * @param pushKey 디바이스 PushKey
     */
    private void insertFeedback(String pushReceiver, String pushKey) {
        try {
            // Inserts a GCM feedback row only when getFeedbackCount finds none for the same
            // receiver, type and key, so repeated calls add no duplicates. Every exception is
            // logged and swallowed, so the caller never sees a database failure.
            PsDao psDao = sqlSession.getMapper(PsDao.class);
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("pushReceiver", pushReceiver);
            param.put("type", "GCM");
            param.put("pushKey", pushKey);

            if (psDao.getFeedbackCount(param) == 0) { // 없는 데이터를 INSERT 함
                psDao.insertFeedback(param);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * GCM Push를 수행
     *
     * @param pushItem 푸시 대상
     * @throws PlatformException 상태 처리 실패시
     */
    private void send(PushItem pushItem) throws PlatformException {
        // This key is built before the try. An exception here, such as one from a null push
        // receiver, leaves send without running the finally block, so handleStatus is skipped.
        String keyOfGcmApiKey = new StringBuilder().append(pushItem.getPushReceiver().toLowerCase())
                .append(".").append(GCM_API_KEY).toString();

        try {
            // A missing key is not an exception. Status 3017 is set and nothing is sent, but
            // finally still runs handleStatus, so the item is retried like any other failure.
            String gcmApiKey = rc.getValue(keyOfGcmApiKey, String.class);
            if (gcmApiKey == null) {
                pushItem.setGcmPushStatus(3017); // GCM API Key 미설정
            } else {
                // The converter's result is cast to the GCM library's Message. If it returns
                // another type, the ClassCastException falls to the generic catch and gives status
                // 3999.
                com.google.android.gcm.server.Message payload = (com.google.android.gcm.server.Message) converter.convert(pushItem.getPayload(),pushItem.getAllowedGcmPayloadKey());
                String json = payload.toString();

                // 페이로드 길이 체크
                if (json.length() > 4096) {
                    // The limit is checked against the character length of the serialized message.
                    // This exception is caught below and becomes status 3004.
                    throw new IllegalArgumentException("Gcm Payload exceeds 4k bytes");
                }

                LOGGER.debug("----------------------------------------------------------------------------------------");
                LOGGER.debug("Sending GCM PUSH");
                LOGGER.debug("----------------------------------------------------------------------------------------");
                LOGGER.debug("REQUEST.PushReceiver : [" + pushItem.getPushReceiver() + "]");
                LOGGER.debug("REQUEST.PrivatePushKey : [" + pushItem.getPpcPushKey() + "]");
                LOGGER.debug("REQUEST.Param.GcmApiKey : [****]");
                LOGGER.debug("REQUEST.Param.GcmPushKey : [" + pushItem.getGcmPushKey() + "]");
                LOGGER.debug("REQUEST.Param.Payload : [" + json + "]");

                Sender sender = new Sender(gcmApiKey);
                // 5 is the retry count passed to the GCM library's send.
                Result result = sender.send(payload, pushItem.getGcmPushKey(), 5);

                String messageId = result.getMessageId();
                // A message id means GCM accepted the message. A canonical registration id, if one
                // is returned, is only logged, and the item's push key is left as it was.
                if (messageId != null) {
                    LOGGER.info("[PUSH][{GCM:SENT{UUID:" + pushItem.getTo() + "}{" + pushItem.getType() +"}}]");
                    pushItem.setGcmPushStatus(PushStatus.SUCCESS.getCode());
                    String canonicalRegId = result.getCanonicalRegistrationId();
                    if (canonicalRegId != null) {
                        LOGGER.info(pushItem.getPpcPushKey() + " send " + pushItem.getDeviceMessageUuid() +
                               "canonicalRegId " + canonicalRegId);
                    }
                } else {
                    // With no message id, the error code name selects a status from 3005 to 3015,
                    // and any name not listed gives 3016. A null name would throw
                    // NullPointerException on equals, which the generic catch turns into 3999.
                    String error = result.getErrorCodeName();
                    if (error.equals("DeviceQuotaExceeded")) {
                        pushItem.setGcmPushStatus(3005);
                    } else if (error.equals("InternalServerError")) {
                        pushItem.setGcmPushStatus(3006);
                    } else if (error.equals("InvalidRegistration")) {
                        pushItem.setGcmPushStatus(3007);// 이 기기가 Google Cloud Messaging에서 유효하지 않은 디바이스로 등록되어 있음.
                    } else if (error.equals("InvalidTtl")) {
                        pushItem.setGcmPushStatus(3008); // ttl 의 값은 0 ~ 2,419,200 초(4주) 범위 내이어야 함
                    } else if (error.equals("MessageTooBig")) {
                        pushItem.setGcmPushStatus(3009);// 전송되는 메세지의 크기가 4096 바이트 제한을 초과
                    } else if (error.equals("MismatchSenderId")) {
                        pushItem.setGcmPushStatus(3010); // 등록 토큰은 다른 Sender ID와 연결되어 있음.
                    } else if (error.equals("MissingCollapseKey")) {
                        pushItem.setGcmPushStatus(3011); // 대기열에 오래된 메시지가 쌓여가므로 Collapse Key를 사용하는 것이 좋음
                    } else if (error.equals("MissingRegistration")) {
                        pushItem.setGcmPushStatus(3012);
                    } else if (error.equals("NotRegistered")) {
                        pushItem.setGcmPushStatus(3013);
                    } else if (error.equals("QuotaExceeded")) {
                        pushItem.setGcmPushStatus(3014);
                    } else if (error.equals("Unavailable")) {
                        pushItem.setGcmPushStatus(3015); // 서버 오류
                    } else {
                        pushItem.setGcmPushStatus(3016);
                    }

                    LOGGER.error("RESPONSE.Code : " + result.getErrorCodeName());
                }
            }
        } catch (InvalidRequestException e) {
            // Status codes map as follows: 400 gives 3400, 401 gives 3401, and 500 to 599 give
            // 3000 plus the code (503 gives 3503). Any other HTTP status gives 3600.
            if (e.getHttpStatusCode() == 400) { // 400 Bad Request
                pushItem.setGcmPushStatus(3400);
            } else if (e.getHttpStatusCode() == 401) { // 401 Unauthorized
                pushItem.setGcmPushStatus(3401);
            } else if (e.getHttpStatusCode() >= 500 && e.getHttpStatusCode() <= 599) { // 500~599 Server Error
                pushItem.setGcmPushStatus(3000 + e.getHttpStatusCode());
            } else {
                pushItem.setGcmPushStatus(3600); // Other Http Error
            }
        } catch (IOException e) {
            pushItem.setGcmPushStatus(3001); // IO Exception
            e.printStackTrace();
        } catch (NoSuchMessageException e) {
            pushItem.setGcmPushStatus(3002); // Message Code Not Exists Exception
        } catch (JSONException e) {
            pushItem.setGcmPushStatus(3003); // JSONException
        } catch (IllegalArgumentException e) {
            pushItem.setGcmPushStatus(3004); // IllegalArgument Exception(대부분 Payload byte size exceeds)
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            pushItem.setGcmPushStatus(3999); // Other Exception
        } finally {
            // Runs after success and after every caught failure. A PlatformException thrown by
            // handleStatus propagates out of send to the caller's catch.
            handleStatus(pushItem);

            if (pushItem.getGcmPushStatus() != PushStatus.SUCCESS.getCode()) {
                LOGGER.error(pushItem.getPpcPushKey() + " send " + pushItem.getDeviceMessageUuid() + " fail : " +
                        pushItem.getGcmPushStatus());
            }
        }
    }

    /**
     * GCM 재전송 Scheduler<BR>
     * 수행시 재전송 대상 맵의 건을 추출하여 푸시를 내보낸다.
     */
    @Scheduled(fixedDelay = 1000)
    public void start() {
        // fixedDelay makes each pass start one second after the previous pass ends. The loop walks
        // the values view of the shared resend map directly. Each send ends in handleStatus, which
        // removes the item from that map or puts it back under the same UUID.
        Iterator<PushItem> itr = context.getReSendGCMMap().values().iterator();
        while(itr.hasNext()) {
            PushItem item = itr.next();
            // A PlatformException stops only the current item, and the remaining entries are still
            // tried in this pass.
            try {
                send(item);
            } catch (PlatformException e) {
                LOGGER.error("GcmPushService", e);
            }
        }
    }

    /**
     * A successful item leaves the resend map. A failed item is requeued only while its fail count
     * is below the receiver's retry count minus one. With a retry count of 3, counts 0 and 1
     * become 1 and 2 and the item is requeued; at count 2 it is removed, which gives three send
     * attempts in total. A retry count of 1 or less removes the item after its first failure.
     * Every branch passes the item's current state to the DB agent.
     */
    private void handleStatus(PushItem pushItem) throws PlatformException {
        if(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode()) {
            context.removePushItemFromReSendGCM(pushItem.getDeviceMessageUuid());
            cache.notifyToDBAgent(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
        } else { // GCM 전송 중 에러
            // 전송 카운트를 확인하여 GCM Re-send 맵에서 삭제 또는 맵에 추가
            if(pushItem.getGcmPushFailCount() < (context.getGcmRetryCnt(pushItem.getPushReceiver())-1)) {
                pushItem.setGcmPushFailCount(pushItem.getGcmPushFailCount()+1);
                context.putPushItemToReSendGCM(pushItem.getDeviceMessageUuid(), pushItem);
                cache.notifyToDBAgent(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
            } else {
                context.removePushItemFromReSendGCM(pushItem.getDeviceMessageUuid());
                cache.notifyToDBAgent(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
            }
        }
    }
}
