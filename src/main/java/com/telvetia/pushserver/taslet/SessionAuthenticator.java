/*
 * Handles a device's connect-time handshake. execute checks the server state and an auth token
 * from the context, validates the service credentials and the push key, and binds the key to the
 * I/O session. It then records the key in the cache and the broadcast queue, and enqueues a
 * request for that key's push list. The queues are fetched once in init, so every later step
 * depends on init having run after injection. Each rejection sets its own numeric status and
 * returns; any exception becomes a TasletException; the finally block sleeps and returns the token
 * whenever one was granted.
 */
package com.telvetia.pushserver.taslet;

import com.telvetia.mwas.tas.bean.TasBean;
import com.telvetia.mwas.tas.taslet.TasRequest;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.mwas.tas.taslet.Taslet;
import com.telvetia.mwas.tas.taslet.TasletException;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.constant.PushLocale;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.management.session.SessionManagement;
import com.telvetia.pushserver.core.queue.PersistentPushItemReqQueue;
import com.telvetia.pushserver.core.queue.PushKeyBroadcastQueue;
import com.telvetia.pushserver.core.queue.item.PersistentPrivatePushKey;
import com.telvetia.pushserver.db.Mode;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 단말이 PS에 접속 후 AUTH, KEY 검증하는 클래스
 * 
 */
@Component("PPSE.M00000001")
@Scope("prototype")
public class SessionAuthenticator implements Taslet {
    private static final Logger LOGGER = LoggerFactory.getLogger("tas");

    @Resource
    private SessionManagement sessionManagement;
    @Value("${push.wakeup.default.locale}")
    private String defaultLocale;

    /**
     * Parsed as milliseconds in execute's finally block. A non-numeric value makes parseInt throw,
     * which is swallowed, so only the sleep is skipped and the token is still returned.
     */
    @Value("${tas.auth_delay}")
    private String authDelay;

    @Resource
    private PushCache cache;
    @Resource
    private Authentication auth;

    @Resource
    private PushServerContext context;
    private PersistentPushItemReqQueue queue;

    private PushKeyBroadcastQueue pushkeyQueue;

    /**
     * storePushKeyToPsMap and requestPushList use these two fields, which stay null until this has
     * run.
     */
    @PostConstruct
    public void init() {
        queue = context.getPersistentPushItemReqQueue();

        pushkeyQueue = context.getPushKeyBroadcastQueue();
    }

    public void execute(TasRequest request, TasResponse response) throws TasletException {
        // Read before the try so the finally block can see it. When it is true the token is
        // returned even on the 1002 and error paths.
        boolean bToken = context.getAuthToken();
        try {
            // 현재 서버상태를 체크하여 서비스 정지상태인경우 1002 응답
            if (!context.isServerStarted() || context.isServerStopping()) {
                response.setHeader("status", (short) 1002);
                LOGGER.info("service is not available");
                return;
            }
            String serviceId = (String)request.getBody("serviceId", String.class);
            String authKey = (String) request.getBody("auth", String.class);
            String pushKey = (String) request.getBody("pushKey", String.class);
            IoSession ioSession = request.getIoSession();
            Integer localeCd = 0;
            // 동시접속요청이 과부하 상태인경우 막는다 2999
            if (!bToken) {
                response.setHeader("status", (short) 2999);
                LOGGER.info("service is busy " + pushKey);
                return;
            }
            // AUTH KEY 검증
            if (!checkAuthentication(serviceId, authKey)) {
                response.setHeader("status", (short) 1000);
                LOGGER.info("[" + ioSession.toString() + "]SessionAuthenticator" + " Authentication Error > serviceId :"
                        + serviceId);
                return;
            }
            // PUSH KEY 검증(PS MAP에 있는지 확인)
            if ((pushKey == null) || (pushKey.trim().length() < 1) || !cache.checkPushKeyRegistered(serviceId, pushKey)) {
                response.setHeader("status", (short) 1001);
                LOGGER.info("[" + ioSession.toString() + "]SessionAuthenticator" + " Invalid Push Key > serviceId :"
                        + serviceId + " pushKey : " + pushKey);
                return;
            }
            // Session Attribute에 PushKey값을 넣어둔다.
            ioSession.setAttribute("CLIENT_KEY", pushKey);
            // 위 조건이 다 맞는경우 Local Session Store에 집어 넣는다.
            refineLocalSession(pushKey, ioSession);
            // The locale is optional: any exception while reading it falls back to the code of the
            // configured default locale.
            try {
                localeCd = request.getBody("locale", Integer.class);
            } catch (Exception e) {
                localeCd = PushLocale.getPushLocale(defaultLocale).getCode();
                LOGGER.debug("pushKey : " + pushKey + " : locale " + PushLocale.getPushLocale(localeCd.intValue()));
            }

            // PS MAP에 PushKey 저장
            storePushKeyToPsMap(serviceId, pushKey, localeCd);

            // 큐에 푸시 리스트 요청 적재
            requestPushList(serviceId, pushKey, ioSession);
            // Status 0 is reached only after the cache update and both queue requests succeed. The
            // interval key comes from the lower-cased serviceId, so "ABC" looks up
            // "abc.pse.keepAliveInterval". pushItemList is always sent empty here.
            response.setHeader("status", (short) 0);
            response.setBody("keepAliveInterval",
                    this.context.getValue(serviceId.toLowerCase() + ".pse.keepAliveInterval", Integer.class));
            Collection<TasBean> incompletedPushItemList = new ArrayList<>();
            response.setBody("pushItemList", incompletedPushItemList);
        } catch (Exception e) {
            // 실패응답 전송
            throw new TasletException(e);
        } finally {
            // 인증 과부하 방지를 위한 session token 딜레이
            if (bToken) {
                try {
                    // Holds the token for authDelay ms after the response is built, so at most the
                    // context's token count of handshakes overlap.
                    Thread.sleep(Integer.parseInt(this.authDelay));
                } catch (Exception e) {
                }
                context.retAuthToken();
            }
        }
    }

    /**
     * 단말과의 연결을 유지할 세션 저장
     * 
     * @param pushKey
     * @param ioSession
     */
    private void refineLocalSession(String pushKey, IoSession ioSession) {
        sessionManagement.putSession(pushKey, ioSession, false);
    }

    /**
     * 어플리케이션 인증 수행
     * @param serviceName
     * @param password
     * @return
     */
    private boolean checkAuthentication(String serviceName, String password) {
        return auth.enPass(serviceName, password);
    }

    /**
     * 어플리케이션 별 PUSHKEY 저장
     * @param serviceName
     * @param pushKey
     * @param localeCd
     * @throws Exception
     */
    private void storePushKeyToPsMap(String serviceName, String pushKey, Integer localeCd)
            throws Exception {
        try {
            // 푸시메시지를 받기위하여 등록이 필요하며 pushKey 와 pushkeyItem 을 이용하여 푸시키를 관리한다.
            PushKeyItem pushKeyItem = new PushKeyItem(new com.telvetia.pushserver.core.key.PushKeyItem(serviceName,
                    pushKey, "", "", localeCd.intValue()));
            // The core key item gets empty strings for its two middle fields and this server's
            // info. The cache is updated before the item is put on the broadcast queue.
            pushKeyItem.setServerInfo(this.context.getServerInfo());
            // 캐시에 요청
            cache.updatePushkeyItemByPushKey(CacheType.PUSH_KEY_CACHE, pushKey, sessionManagement, pushKeyItem,
                   Mode.ASYNC);
            pushkeyQueue.putQueueItemRequest(pushKeyItem);
            // notifyService runs inside a block synchronized on the queue's request collection,
            // after the item has been put.
            synchronized (this.pushkeyQueue.getQueueItemRequestQueue()) {
            	this.pushkeyQueue.notifyService();
               }
        } catch (PlatformException e) {
            throw e;
        }
    }

    /**
     * 푸시 리스트 요청
     * @param serviceName
     * @param pushKey
     * @param session
     * @throws Exception
     */
    private void requestPushList(String serviceName, String pushKey, IoSession session)
            throws Exception {
        // The request carries the device's IoSession as well as the service and key.
        PersistentPrivatePushKey ppkey = new PersistentPrivatePushKey(serviceName, pushKey, session);
        try {
            queue.putQueueItemRequest(ppkey);

            synchronized (this.queue.getQueueItemRequestQueue()) {
            	this.queue.notifyService();
               }
        } catch (PlatformException e) {
            throw e;
        }
    }
}
