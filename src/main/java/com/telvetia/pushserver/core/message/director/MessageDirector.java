/*
 * Routes batches of push items to the server that should send them. Items are grouped by their PPC
 * push key, and each key's cached PushKeyItem is looked up. Each group then goes one of two ways:
 * to the local service handler, with a flag marking whether the key is owned locally, or, when
 * another active cluster member owns the key, as deep copies through ActiveMQ via Camel.
 * isDelegated applies the same ownership test to a single key. init must have run before the
 * ActiveMQ path, because it supplies the Camel template and context used there.
 */
package com.telvetia.pushserver.core.message.director;

import ch.lambdaj.Lambda;
import ch.lambdaj.group.Group;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.cluster.ServerHeartbeat;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.message.ActiveMqMessageHandler;
import com.telvetia.pushserver.core.queue.listener.handler.PushItemServiceHandler;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * [설명]
 *      - 패킷전송목록을 받아서 처리하고 PPC/MPC 등에 요청하는 클래스
 * 
 * [처리]
 *      - 대상 서버의 PPC에 전송 요청
 *      - 대상 서버와 동일 로컬시스템/다른 클러스터 멤버냐에 따라 처리를 구분
 * </pre>
 * 
 */
@Component
public class MessageDirector
{
    /*
     * 멤버 필드
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("push");

    /**
     * Device에 직접 푸시 메시지를 전송하는 핸들러를 제공하는 컴포넌트
     */
    @Resource
    private PushItemServiceHandler serviceHandler;

    /**
     * 프레임워크 캐시 정보를 관리하는 컴포넌트
     */
    @Resource
    private PushCache cache;

    /**
     * 서버 프레임워크 정보를 관리하는 컴포넌트
     */
    @Resource
    private PushServerContext context;

    /**
     * 메시지 전송을 위한 유틸리티 컴포넌트
     */
    @Resource
    private ActiveMqMessageHandler activemqMessage;
    
    /**
     * Used only by init to look up the Camel beans by name.
     */
    @Autowired
    private ApplicationContext ac;

    /*
     * Camel : ProducerTemplate / CamelContext
     */
    private ProducerTemplate camelTemplate;
    private CamelContext camelContext;

    /**
     * Runs after injection and fetches the "camelTemplate" and "pushContext" beans.
     * handleByPushTypeByActivemq passes both to sendPrivatePushToQueue, so they must be set before
     * any delegation.
     */
    @PostConstruct
    public void init() {
        camelTemplate = ac.getBean("camelTemplate", ProducerTemplate.class);
        camelContext = ac.getBean("pushContext", CamelContext.class);
    }

    public void director(PushItem pushItem)
    {
    }
    
    /**
     * Returns true only when the key is cached, it belongs to a different server, clustering is
     * on, and that server's heartbeat exists and is active. A missing key or a locally owned key
     * gives false. This reads the cache through cache.get with PUSH_KEY_CACHE, while director uses
     * getPushKeyItem.
     */
    public boolean isDelegated(String pushKey) throws PlatformException {
        PushKeyItem keyItem = (PushKeyItem) cache.get(CacheType.PUSH_KEY_CACHE, pushKey);
        
        if(keyItem == null)
            return false;
        
        if(context.getServerInfo().equals(keyItem.getServerInfo())) {
            return false;
        } else {
            ServerHeartbeat hearbeat = context.getHeartbeatByServerInfo(keyItem.getServerInfo());
            if(context.isClustered() && hearbeat != null && hearbeat.isActive()) {
                return true;
            }
        }
        
        return false;
    }    

    
    /**
     * Each push-key group is routed on its own. Groups are visited in Hashtable enumeration order,
     * not in input order.
     */
    public void director(List<PushItem> pushItemList) throws PlatformException
    {
        Hashtable<String, List<PushItem>> pushItemListGroupByPushKey = this.groupingMessages(pushItemList);
        Enumeration<String> pushKeys = pushItemListGroupByPushKey.keys();
        PushKeyItem pushKeyItem;
        PushItem tempPushItem;
        String pushKey;

       // Counts the groups handled so far; it is used only to label the debug lines.
       int i = 0;
       while (pushKeys.hasMoreElements())
       {
           LOGGER.info("----------------------------------------------------------------------------------------");
                pushKey = pushKeys.nextElement();
                
                // The key's last character picks the OS label for the logs. For example, a key
                // ending in "i" becomes "IOS". Any other last character stays as that single
                // letter, and an empty key gives an empty label.
                String deviceType = StringUtils.right(pushKey, 1);
                if(deviceType.equalsIgnoreCase("A"))
                    deviceType = "ANDROID";
                else if(deviceType.equalsIgnoreCase("I"))
                    deviceType = "IOS";
                else if(deviceType.equalsIgnoreCase("P"))
                    deviceType = "WINDOWS";
                
                LOGGER.debug("TARGET PRIVATE PUSH KEY : ["+deviceType+"][" + pushKey + "]");
                // Drives the routing below: null means the key is not in the clustered key map.
                pushKeyItem = cache.getPushKeyItem(pushKey);
                if (pushKeyItem != null)
                {
                LOGGER.debug("KeyItem[" + i + "].Uuid : [" + pushKeyItem.getUuid() + "]");
                LOGGER.debug("KeyItem[" + i + "].ServerInfo : [" + pushKeyItem.getServerInfo() + "]");
                LOGGER.debug("KeyItem[" + i + "].PrivatePushKey : [" + pushKeyItem.getPrivatePushKey() + "]");
                LOGGER.debug("KeyItem[" + i + "].GcmPushKey : [" + pushKeyItem.getGcmPushKey() + "]");
                LOGGER.debug("KeyItem[" + i + "].ApnsPushKey : [" + pushKeyItem.getApnsPushKey() + "]");
                LOGGER.debug("KeyItem[" + i + "].ServiceName : [" + pushKeyItem.getSvcName() + "]");
                LOGGER.debug("KeyItem[" + i + "].PushType : [" + pushKeyItem.getPushType() + "]");
                }
                
                List<PushItem> pushItems = pushItemListGroupByPushKey.get(pushKey);
                Iterator<PushItem> pushItemIter = pushItems.iterator();
                while (pushItemIter.hasNext())
                {
                    tempPushItem = pushItemIter.next();
                    // For a known key, each item's recipient becomes the device UUID. This changes
                    // the same objects that are later handed to the handler or copied for
                    // ActiveMQ.
                    if (pushKeyItem != null)
                    {
                        tempPushItem.setTo(pushKeyItem.getUuid());
                            
                    } else
                    {
                        // For an unknown key, the payload is parsed as JSON only for logging. Any
                        // parse or cast failure logs a placeholder and does not stop the item from
                        // being routed.
                        try
                        {
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> map = mapper.readValue(tempPushItem.getPayload(), new TypeReference<Map<String, Object>>(){});
                        Integer from = (Integer) map.get("userIdnfr");
                        String to = (String) map.get("recvUserIdnfrList");
                        // When there is no recvUserIdnfrList, the code falls back to
                        // recvUserIdnfr; String.valueOf turns a missing value into the text
                        // "null".
                        if(to == null) {
                            to = String.valueOf(map.get("recvUserIdnfr"));
                        }
                        String message = (String) map.get("messageData");
                        String type = (String) map.get("type");
                        
                        String tid = null;
                        // Jackson maps a JSON number to Integer when it fits and an array to
                        // ArrayList. A tid of any other shape leaves tid null.
                        if(map.get("tid") instanceof Integer) {
                            tid = String.valueOf(map.get("tid"));
                        }
                        else if(map.get("tid") instanceof ArrayList) {
                            tid = ArrayUtils.toString(map.get("tid"));
                        }

                        LOGGER.info("[" + pushKey + "][TID:" + tid + "][FROM:" + from + "][TO:" + to + "][" + message + "][" + type + "]");
                        } catch (Exception e) {
                            LOGGER.info("[FROM:XX][TO:XX]");
                        }
                    }
                    
                    // PUSH REQ LOG
                    if(tempPushItem.getToPpc().equalsIgnoreCase("Y")) {
                    LOGGER.info("[REQ][{PRIVATE:{UUID:"+tempPushItem.getTo()+"},{OS:"+deviceType+"}}]");   
                    }
                    if(tempPushItem.getToGcm().equalsIgnoreCase("Y"))
                        LOGGER.info("[REQ][{GCM:{UUID:"+tempPushItem.getTo()+"},{OS:"+deviceType+"}}]");
                    if(tempPushItem.getToApns().equalsIgnoreCase("Y"))
                        LOGGER.info("[REQ][{APNS:{UUID:"+tempPushItem.getTo()+"},{OS:"+deviceType+"}}]");
                }
                
                // There are three outcomes: unknown key goes to local with false, local owner goes
                // to local with true, and a live remote owner is delegated over ActiveMQ. A remote
                // owner that is not live goes to local with false.
                if (pushKeyItem == null)
                {
                    LOGGER.debug("TARGET PRIVATE PUSH KEY does not exist in clustered KeyMap");
                    LOGGER.debug("PRIVATE PUSH REQ DEFERRED, GCM/APNS PUSH will be sent by local push server");                    
                    LOGGER.info("[PLAN][{PRIVATE:DEFERRED{NOT_FOUND_PUSH_KEY}}},{GCM/APNS:LOCAL}]");                    
                    // The false flag goes with the deferred plan logged just above.
                    this.handleByPushType(pushKey, pushItems, false);
                } else
                {
                    if (pushKeyItem.getServerInfo().equals(context.getServerInfo()))
                    {
                        LOGGER.debug("TARGET PRIVATE PUSH KEY exists in local server");
                        LOGGER.debug("PRIVATE/GCM/APNS PUSH will be sent by local push server [" + pushKeyItem.getServerInfo() + "]");                       
                        LOGGER.info("[PLAN][{PRIVATE:LOCAL{FOUND_PUSH_KEY},{GCM/APNS:LOCAL}]");                    
                        this.handleByPushType(pushKey, pushItems, true);
                    } else
                    {
                        ServerHeartbeat heartbeat = context.getHeartbeatByServerInfo(pushKeyItem.getServerInfo());
                        LOGGER.debug("TARGET PRIVATE PUSH KEY may exist in [" + pushKeyItem.getServerInfo() + "]");
                        LOGGER.debug("CLUSTER STATUS [" + context.isClustered() + "]");
                        LOGGER.debug("CLUSTER MEMBER (" + pushKeyItem.getServerInfo() + ") STATUS [" + ((heartbeat == null) ? "UNKNOWN" : (heartbeat.isActive()) ? "JOINED" : "NOT JOINED") + "]");

                        // Delegation needs cluster mode and a non-null, active heartbeat for the
                        // owning server. If either is missing, the group is handled locally with
                        // the flag false.
                        if (context.isClustered() && (heartbeat != null && heartbeat.isActive()))
                        {
                            LOGGER.debug("PRIVATE/GCM/APNS PUSH is delegated to [" + pushKeyItem.getServerInfo() + "]");
                            LOGGER.info("[PLAN][{PRIVATE:CLUSTER},{GCM/APNS:CLUSTER}]");                    
                            // The whole group is forwarded, and nothing for this key is sent
                            // locally on this branch.
                            this.handleByPushTypeByActivemq(pushKey, pushItems);
                        } else
                        {
                            LOGGER.debug("PRIVATE PUSH REQ IGNORED, GCM/APNS PUSH will be sent by local push server");
                            LOGGER.info("[PLAN][{PRIVATE:DEFERRED},{GCM/APNS:LOCAL}]");
                            this.handleByPushType(pushKey, pushItems, false);
                        }
                    }
                }

               i++;
       }
    }
    
    /**
     * Passes the flag unchanged to the service handler.
     */
    private void handleByPushType(String pushKey, List<PushItem> pushItemList, boolean selfContained) throws PlatformException
    {
        serviceHandler.handler(pushKey, pushItemList, selfContained);
    }

    /**
     * Each item is deep-copied and marked as inserted and from ActiveMQ. Only copies with at least
     * one of PPC, GCM or APNS set to "Y" are kept. For kept items, the status history is cleared
     * on both the copy and the original. The list is sent to the queue with a final argument of 0,
     * even when it is empty.
     */
    private void handleByPushTypeByActivemq(String pushKey, List<PushItem> pushItemList) throws PlatformException
    {
        List<PushItem> ppcPushList = new ArrayList<PushItem>();
        PushItem temp;

        Iterator<PushItem> itor = pushItemList.iterator();
        while (itor.hasNext())
        {
            PushItem item = itor.next();
            // Copying keeps the inserted and fromActivemq flags off the caller's items.
            temp = item.deepCopy();
            
            temp.setInserted(true);
            temp.setFromActivemq(true);

            if (temp.getToPpc().equalsIgnoreCase("Y") || temp.getToGcm().equalsIgnoreCase("Y") || temp.getToApns().equalsIgnoreCase("Y"))
            {
                ppcPushList.add(temp);
                temp.clearStatusHistoryList();
                item.clearStatusHistoryList();
            }
        }
        activemqMessage.sendPrivatePushToQueue(camelContext, camelTemplate, ppcPushList, pushKey, 0);
    }
    
    private Hashtable<String, List<PushItem>> groupingMessages(List<PushItem> pushItemList)
    {
        Hashtable<String, List<PushItem>> pushItemListGroupedByPushKey = new Hashtable<String, List<PushItem>>();
        
        // lambdaj records the getPpcPushKey call on a proxy and groups the items by its value.
        // Each key then maps to the items that share that key.
        Group<PushItem> group = Lambda.group(pushItemList, Lambda.by(Lambda.on(PushItem.class).getPpcPushKey()));
        for (String key : group.keySet())
        {
           pushItemListGroupedByPushKey.put(key, group.find(key));
        }
        
        return pushItemListGroupedByPushKey;
    }

}
