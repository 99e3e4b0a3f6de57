/*
 * Accepts batches of push requests on two form-encoded POST endpoints, parses the data field into
 * NPushItem objects, expands them into per-device PushItem entries, caches them and hands them to
 * a background queue. Both endpoints run the same gates in order (server started, stable,
 * credentials, capacity, non-empty data) and then share the path parsePushItems, handleDefault,
 * putPushItems, auth.addSentCntPerMin. Only the rservice endpoint calls generate first, which
 * assigns message and device-message ids, runs validation and returns the id/push-key pairs as
 * JSON. The queue field is static and only assigned in init, so every request relies on the
 * @PostConstruct step having run.
 */
package com.telvetia.pushserver.rest;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.generator.UniqueIdentityGenerator;
import com.telvetia.pushserver.core.message.MessageID;
import com.telvetia.pushserver.core.message.MessagePushItem;
import com.telvetia.pushserver.core.message.NPushItem;
import com.telvetia.pushserver.core.message.NPushItemToPushItemConverter;
import com.telvetia.pushserver.core.message.SingleMessage;
import com.telvetia.pushserver.core.message.director.MessageDirector;
import com.telvetia.pushserver.core.queue.RestfulPushItemListBackgroundQueue;
import com.telvetia.pushserver.core.queue.item.PushItemList;
import com.telvetia.pushserver.core.rest.PushItemValidator;
import com.telvetia.pushserver.core.rest.PushKeyWithMessageId;
import com.telvetia.pushserver.rest.converter.PushKeyWithMessageIdToJsonConverter;
import com.telvetia.pushserver.rest.parser.NJacksonParser;
import com.telvetia.pushserver.rest.parser.Parser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("pushList")
@Path("npush")
public class PushServiceList {
    /**
     * The logger name "push" is also used by SearchService, so both classes write to the same log
     * category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("push");
    
    /**
     * Shared by all instances and requests; generate calls it once per device message.
     */
    private static final PushItemValidator validate = new PushItemValidator();
    private static final PushKeyWithMessageIdToJsonConverter jsoncoverter = new PushKeyWithMessageIdToJsonConverter();
    
    @Resource
    private PushServerContext context;
    
    /**
     * Static, so the queue obtained by whichever instance ran init last is used by all instances.
     */
    private static RestfulPushItemListBackgroundQueue restfulPushItemQueue;
    
    /**
     * Replaced through setParser; parsePushItems assumes whatever parser is set returns a List of
     * NPushItem.
     */
    private Parser parser = new NJacksonParser();

    @Resource
    private PushCache cacheManager;

    @Resource
    private Authentication auth;

    @Resource
    private MessageDirector director;

    @Resource
    private UniqueIdentityGenerator idGenerator;

    public void setParser(Parser parser) {
        this.parser = parser;
    }
    
    /**
     * Must run before any request, because putPushItems dereferences the static queue without a
     * null check.
     */
    @PostConstruct
    public void init() {
        restfulPushItemQueue = context.getRestPushItemBackgroundQueue();
    }
    
    
    /**
     * The tionPush flag is checked before isStable, so a request without it is answered 401 even
     * while the server is unstable. Any exception from parsing, conversion, caching or queuing is
     * logged and mapped to 400. Items already cached by handleDefault before a later failure are
     * not removed here.
     */
    @POST
    @Path("service")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response execute(@FormParam("service") String service, @FormParam("authKey") String password, @FormParam("tionPush") String tionPush,
            @FormParam("data") String data) {

        LOGGER.debug("/npush/service :"+service);
        LOGGER.debug("requested data::"+data);
        
        if (!context.isServerStarted()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        // The comparison is case-sensitive: null and empty become "" and fail, and "y" is also
        // rejected, unlike the channel flags in generate, which use equalsIgnoreCase.
        if (!StringUtils.defaultIfEmpty(tionPush, "").equals("Y")) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if(!context.isStable()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }
        
        if (!authenticate(service, password)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // A capacity failure returns the same 401 as bad credentials, so the status alone does not
        // tell a caller which check failed.
        if (!capacity(service)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        
        if (StringUtils.defaultIfEmpty(data, "").equals("")) {
            return Response.status(Status.NO_CONTENT).build();
        }
        
        try {
            List<NPushItem> pushList = parsePushItems(data);
            List<PushItem> pushItemList = handleDefault(pushList);
            putPushItems(pushItemList);
            // Counts the expanded per-device PushItem entries from handleDefault, not the number
            // of parsed NPushItem requests.
            auth.addSentCntPerMin(service, pushItemList.size());
        } catch (Exception e) {
            LOGGER.error("push rest npush service", e);
            return Response.status(Status.BAD_REQUEST).build();
        }
        return Response.ok().build();
    }

    /**
     * Unlike execute, there is no tionPush check here.
     */
    @POST
    @Path("rservice")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeAndReturn(@FormParam("service") String service, @FormParam("authKey") String password, @FormParam("data") String data) {

    	LOGGER.debug("/npush/rservice :"+service);
        LOGGER.debug("requested data::"+data);
        
    	if (!context.isServerStarted()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }
        if (!context.isStable()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }
        if (!authenticate(service, password)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        if (!capacity(service)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        if (StringUtils.defaultIfEmpty(data, "").equals("")) {
            return Response.status(Status.NO_CONTENT).build();
        }
        
        try {
            List<NPushItem> pushList = parsePushItems(data);
            // generate must run before handleDefault: it sets the message uuid on each NPushItem,
            // which handleDefault then copies into the MessagePushItem it caches.
            List<PushKeyWithMessageId> r = generate(pushList);
            List<PushItem> pushItemList = handleDefault(pushList);
            putPushItems(pushItemList);
            auth.addSentCntPerMin(service, pushItemList.size());
            // The body lists one device-message-id/push-key pair per device message, in request
            // order.
            return Response.ok(jsoncoverter.convert(r)).build();
        } catch (Exception e) {
            LOGGER.error("push rest npush service", e);
            return Response.status(Status.BAD_REQUEST).build();
        }
    }
    
    /**
     * For each item a message uuid is generated from the receiver. Each device message is then
     * validated and given a device message uuid built from that message uuid and a per-item index
     * that restarts at 0. For example, an item with three device messages gets indexes 0, 1 and 2.
     * If validate throws, the exception reaches the caller's catch and the request gets 400.
     */
    private List<PushKeyWithMessageId> generate(List<NPushItem> pushList) throws PlatformException {        
        List<PushKeyWithMessageId> temp = new ArrayList<PushKeyWithMessageId>();        

        for (NPushItem item : pushList) {
            item.setMessageUuid(MessageID.generate(item.getPushReceiver()));
            List<SingleMessage> list = item.getDeviceMessages();
            int idx = 0;
            for(SingleMessage message : list) {
                validate.validate(item.getPushReceiver(), item.getPushGroupKey(), 
                        message.getPpcPushKey(), message.getGcmPushKey(), 
                        message.getApnsPushKey(), message.getToPpc(), 
                        message.getToGcm(), message.getToApns(), 
                        item.getPayload(), item.getPpcBroadcastAction(), 
                        item.getPpcApplicationName(), item.getPpcApplicationPackageName(), 
                        item.getPpcMode());
                // Post-increment means the first device message of each item is generated with
                // index 0.
                message.setDeviceMessageUuid(MessageID.generate(item.getMessageUuid(), idx++));
                PushKeyWithMessageId pushKeyWithMessage = new PushKeyWithMessageId();
                pushKeyWithMessage.setDeviceMessageId(message.getDeviceMessageUuid());    
                // the push key of the first enabled channel (PPC, then APNS, then GCM) is returned
                if ( message.getToPpc().equalsIgnoreCase("Y") ) {
                	pushKeyWithMessage.setPushKey(message.getPpcPushKey());
                } else{                	
                	if ( message.getToApns().equalsIgnoreCase("Y") ) {
                		pushKeyWithMessage.setPushKey(message.getApnsPushKey());
                	} else if ( message.getToGcm().equalsIgnoreCase("Y") ) { 
                		pushKeyWithMessage.setPushKey(message.getGcmPushKey());
                	}
                }
                // One entry is added per device message. If none of the three flags is "Y", the
                // entry carries only the device message id and no push key.
                temp.add(pushKeyWithMessage);
            }
        }

        return temp;
    }
    
    /**
     * The whole batch is wrapped in one PushItemList, so it is queued as a single request. The
     * received-message counter grows only after the put succeeds. notifyService is then called
     * while holding the lock of the queue's request queue object.
     */
    private void putPushItems(List<PushItem> pushItemList) throws PlatformException {
        try {
            restfulPushItemQueue.putQueueItemRequest(new PushItemList(pushItemList));
            context.addReceivedMessageCnt(pushItemList.size());
            synchronized(restfulPushItemQueue.getQueueItemRequestQueue()) {
                restfulPushItemQueue.notifyService();
            }
        } catch (PlatformException e) {
            LOGGER.error("push restful service", e);
            // Rethrown so the endpoint returns 400; the error is therefore logged both here and by
            // the caller.
            throw e;
        }
    }

    private List<NPushItem> parsePushItems(String data) throws PlatformException {
        // Raw cast: the parsed result is treated as a List of NPushItem without checking its
        // element type.
        return (List) parser.parse(data);
    }
    
    private boolean authenticate(String service, String password) {
        // Checks the service name and key pair.
        return auth.enPass(service, password);
    }
    
    private boolean capacity(String service) {
        // Answers whether the service may send more, and is checked after authentication by both
        // endpoints.
        return auth.valid(service);
    }

    /**
     * Each NPushItem becomes one MessagePushItem with the system register id and fresh push group
     * and push data ids. It is then converted into per-device PushItems, which share those group,
     * data and system ids but each get their own device id. Each child is marked as an NPushItem,
     * flagged as delegated by its PPC push key and cached under its device message uuid in
     * PUSH_ITEM_CACHE. The parent is cached under its message uuid in M_PUSH_ITEM_CACHE. The
     * return value is all children of all items in one flat list.
     */
    private List<PushItem> handleDefault(List<NPushItem> items) throws Exception {
        List<PushItem> tPushItemList = new ArrayList<PushItem>();

        for (NPushItem nPushItem : items) {
            MessagePushItem mPushItem = new MessagePushItem();

            mPushItem.setSystemId(context.getSystemRegisterId());
            mPushItem.setPushGroupId(idGenerator.getPushGroupIdentity());
            mPushItem.setPushDataId(idGenerator.getPushDataIdentity());
            mPushItem.setMessageUuid(nPushItem.getMessageUuid());
            mPushItem.setPushReceiver(nPushItem.getPushReceiver());
            mPushItem.setPushGroupKey(nPushItem.getPushGroupKey());                
            mPushItem.setPayload(nPushItem.getPayload());
            mPushItem.setPpcBroadcastAction(nPushItem.getPpcBroadcastAction());
            mPushItem.setPpcApplicationName(nPushItem.getPpcApplicationName());
            mPushItem.setPpcApplicationPackageName(nPushItem.getPpcApplicationPackageName());
            mPushItem.setPpcMode(nPushItem.getPpcMode());
                
            List<PushItem> pushItemList = NPushItemToPushItemConverter.convert(nPushItem);
            for (PushItem item : pushItemList) {
                item.setPushGroupId(mPushItem.getPushGroupId());
                item.setPushDataId(mPushItem.getPushDataId());
                item.setPushDeviceId(idGenerator.getPushDeviceIdentity());
                item.setNPushItem(true);
                item.setSystemId(mPushItem.getSystemId());
                item.setDelegated(director.isDelegated(item.getPpcPushKey()));
                cacheManager.putMessageToOnlyCache(CacheType.PUSH_ITEM_CACHE, item.getDeviceMessageUuid(), item);
            }
            mPushItem.setPushItems(pushItemList);
            
            // An item whose conversion yields no PushItems is still cached as a MessagePushItem
            // with an empty list, but adds nothing to the queued batch.
            if (!pushItemList.isEmpty()) {
                tPushItemList.addAll(pushItemList);
            } 
            // The parent is cached after its children have been cached and attached to it.
            cacheManager.putMessage(CacheType.M_PUSH_ITEM_CACHE, mPushItem.getMessageUuid(), mPushItem);
        }

        return tPushItemList;
    }
    
    
}
