/*
 * Accepts push requests over form POST and hands the parsed messages to a background queue for
 * delivery. Both endpoints run gate checks and parse data into PushItem objects. Each item is then
 * stamped with system, group, data and device ids, READY statuses and a type, and cached by its
 * device message id. The batch is queued as one PushItemList and its size is added to the
 * service's per-minute sent count. The rservice endpoint also generates a message id per item and
 * returns each id with the push key of the first targeted channel. The queue is taken from the
 * context at startup and held in a static field.
 */
package com.telvetia.pushserver.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.generator.UniqueIdentityGenerator;
import com.telvetia.pushserver.core.message.MessageID;
import com.telvetia.pushserver.core.message.director.MessageDirector;
import com.telvetia.pushserver.core.queue.RestfulPushItemListBackgroundQueue;
import com.telvetia.pushserver.core.queue.item.PushItemList;
import com.telvetia.pushserver.core.rest.PushItemValidator;
import com.telvetia.pushserver.core.rest.PushKeyWithMessageId;
import com.telvetia.pushserver.rest.converter.PushKeyWithMessageIdToJsonConverter;
import com.telvetia.pushserver.rest.parser.JacksonParser;
import com.telvetia.pushserver.rest.parser.Parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("push")
@Path("push")
public class PushService {

	
	private static final Logger LOGGER = LoggerFactory.getLogger("push");
	private static final PushItemValidator validate = new PushItemValidator();
	private static final PushKeyWithMessageIdToJsonConverter jsoncoverter = new PushKeyWithMessageIdToJsonConverter();

	/**
	 * Replaceable through setParser, but parsePushItems casts it to JacksonParser, so any
	 * replacement must be a JacksonParser.
	 */
	private Parser parser = new JacksonParser();
	/**
	 * Static and assigned in init, so it stays null until post-construct runs. Every instance
	 * writes the same value from its context.
	 */
	private static RestfulPushItemListBackgroundQueue restfulPushItemQueue;

	@Resource
	private PushServerContext context;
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

	@PostConstruct
	public void init() {
		restfulPushItemQueue = context.getRestPushItemBackgroundQueue();
	}

	@POST
	@Path("service")
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response execute(@FormParam("service") String service, @FormParam("authKey") String password, @FormParam("tionPush") String tionPush, @FormParam("data") String data) {
		// Gate order is tionPush flag, server started, context stable, credentials, capacity, then
		// non-empty data, and the first failure returns. A missing flag, a bad key and an exceeded
		// capacity all answer 401, so the status alone does not tell them apart.
		LOGGER.info("----------------------------------------------------------------------------------------");
		LOGGER.info(">>>>>>>>>> PUSH REQ [/push/service]");
		// tionPush Y check
		if (!StringUtils.defaultIfEmpty(tionPush, "").equals("Y")) return Response.status(Status.UNAUTHORIZED).build();
		// start aware
		if (!context.isServerStarted()) return Response.status(Status.SERVICE_UNAVAILABLE).build();
		// context stable
		if (!context.isStable()) return Response.status(Status.SERVICE_UNAVAILABLE).build();
		// 유효 id, password
		if (!authenticate(service, password)) return Response.status(Status.UNAUTHORIZED).build();
		// capacity 체크
		if (!capacity(service)) return Response.status(Status.UNAUTHORIZED).build();
		// accepted data
		if (StringUtils.defaultIfEmpty(data, "").equals("")) return Response.status(Status.NO_CONTENT).build();

		// The sent count is updated last, so a batch that fails parsing, defaulting or queuing is
		// never counted toward the per-minute limit.
		try {
			// data parsing
			List<PushItem> pushList = parsePushItems(data);
			// handle default fixed spec
			pushList = handleDefault(pushList);
			// put queue
			putPushItems(pushList);
			// update sent count per minute
			auth.addSentCntPerMin(service, pushList.size());
		} catch (PlatformException e) {
			LOGGER.error("/push/service [" + service + "], Exception", e);
			return Response.status(Status.BAD_REQUEST).build();
		}

		// Answers 200 with no body; this endpoint never reports message ids.
		return Response.ok().build();
	}

	@POST
	@Path("rservice")
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeAndReturn(@FormParam("service") String service, @FormParam("authKey") String password, @FormParam("data") String data) {
		System.out.println("=== rservice ===");
		LOGGER.debug("/push/rservice :"+service);
		LOGGER.debug("requested data::"+data);
		// Same gates as execute except the tionPush flag and the capacity check, which this
		// endpoint does not apply.
		if (!context.isServerStarted()) return Response.status(Status.SERVICE_UNAVAILABLE).build();
		if (!context.isStable()) return Response.status(Status.SERVICE_UNAVAILABLE).build();
		// 유효 id, password
		if (!authenticate(service, password)) return Response.status(Status.UNAUTHORIZED).build();
		// accepted data
		if (StringUtils.defaultIfEmpty(data, "").equals("")) return Response.status(Status.NO_CONTENT).build();

		// generate must run before handleDefault, because it validates each item and sets the
		// device message id that handleDefault uses as the cache key.
		try {
			// data parsing
			List<PushItem> pushList = parsePushItems(data);
			// messageId generate
			List<PushKeyWithMessageId> r =generate(pushList);
			// handle default fixed spec
			pushList = handleDefault(pushList);
			// put queue
			putPushItems(pushList);
			// Counted only after the batch was queued, matching execute.
			auth.addSentCntPerMin(service, pushList.size());
			
			// One entry per item in input order. For example, two items targeting PPC and APNS
			// give two pairs, each holding the device message id and that channel's push key.
			return Response.ok(jsoncoverter.convert(r)).build();
		} catch (PlatformException e) {
			LOGGER.error("push rest push service", e);
			return Response.status(Status.BAD_REQUEST).build();
		}
	}

	/**
	 * Validates every routing and content field and throws on the first invalid item, so nothing
	 * is queued if any item fails. Message id and device message id receive the same generated
	 * value. An item with none of the three flags set to Y is still added, with no push key.
	 */
	private List<PushKeyWithMessageId> generate(List<PushItem> pushList) throws PlatformException {
		List<PushKeyWithMessageId> temp = new ArrayList<PushKeyWithMessageId>();

		for (PushItem item : pushList) {
			validate.validate(item.getPushReceiver(), item.getPushGroupKey(), item.getPpcPushKey(), item.getGcmPushKey(), item.getApnsPushKey(), item.getToPpc(), item.getToGcm(), item.getToApns(), item.getPayload(), item.getPpcBroadcastAction(),item.getPpcApplicationName(),item.getPpcApplicationPackageName(),item.getPpcMode());

			// message UUID
			item.setMessageUuid(MessageID.generate(item.getPushReceiver()));
			item.setDeviceMessageUuid(item.getMessageUuid());

			// PushKeyWithMessage
			PushKeyWithMessageId pushKeyWithMessage = new PushKeyWithMessageId();
			// set messageId
			pushKeyWithMessage.setDeviceMessageId(item.getMessageUuid());
			// push key of the first target channel: PPC, then APNS, then GCM
			if (item.getToPpc().equalsIgnoreCase("Y")) {
				pushKeyWithMessage.setPushKey(item.getPpcPushKey());
			} else if (item.getToApns().equalsIgnoreCase("Y")) {
				pushKeyWithMessage.setPushKey(item.getApnsPushKey());
			} else if (item.getToGcm().equalsIgnoreCase("Y")) {
				pushKeyWithMessage.setPushKey(item.getGcmPushKey());
			}

			temp.add(pushKeyWithMessage);
		}
		
		return temp;
	}

	/**
	 * Fills server-assigned fields on each item in place and returns the same list. Non-breaking
	 * spaces in the payload become plain spaces. Every channel status is READY whether or not that
	 * channel is targeted. Each item is cached under the device message id it already carries, so
	 * execute relies on that id coming from the parsed data.
	 */
	private List<PushItem> handleDefault(List<PushItem> pushItems) throws PlatformException {
		for (PushItem pushItem : pushItems) {
			pushItem.setSystemId(context.getSystemRegisterId());
			// id 생성
			pushItem.setPushGroupId(idGenerator.getPushGroupIdentity());
			pushItem.setPushDataId(idGenerator.getPushDataIdentity());
			pushItem.setPushDeviceId(idGenerator.getPushDeviceIdentity());
			// all channel statuses start as READY
			pushItem.setPpcPushStatus(PushStatus.READY.getCode());
			pushItem.setGcmPushStatus(PushStatus.READY.getCode());
			pushItem.setApnsPushStatus(PushStatus.READY.getCode());
			// delegated check
			pushItem.setDelegated(director.isDelegated(pushItem.getPpcPushKey()));
			// payload replace
			pushItem.setPayload(pushItem.getPayload().replace('\u00A0', ' '));

			
			// The payload is read as a JSON object only to copy its type member. A payload that is
			// not a JSON object, or a type that is not a string, is logged and never fails the
			// request. A payload without a type member sets the type to null.
			try{
				ObjectMapper mapper = new ObjectMapper();
				Map<String,Object> map= new HashMap<String,Object>();
				map = mapper.readValue(pushItem.getPayload(), new TypeReference<Map<String,Object>>(){});
				pushItem.setType((String) map.get("type"));
			}catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
			
			
			
			// for latest pspush store => PushItemCache
			cacheManager.putMessage(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
		}
		return pushItems;
	}

	private void putPushItems(List<PushItem> pushItemList) throws PlatformException {

			// The whole batch is queued as one entry. The context's received counter grows by the
			// batch size only after the put succeeds.
			try {
				/**
				 * NOTE :  	Queue에 데이터 등록시 PushItemList객체 단위로 등록한다.
				 */
				
				restfulPushItemQueue.putQueueItemRequest(new PushItemList(pushItemList));
				context.addReceivedMessageCnt(pushItemList.size());

				// Holds the request queue's monitor during notifyService, so any notify or
				// notifyAll on that object inside the call has the lock Java requires.
				synchronized (restfulPushItemQueue.getQueueItemRequestQueue()) 
				{
					restfulPushItemQueue.notifyService();
				}

			} catch (PlatformException e) {
				// Logs and rethrows so the endpoint answers 400 and skips updating the sent count.
				LOGGER.error("push restful service", e);
				throw e;
			}
	}

	private List<PushItem> parsePushItems(String data) throws PlatformException {
		return ((JacksonParser) parser).parse(data);
	}

	private boolean authenticate(String service, String password) {
		return auth.enPass(service, password);
	}

	/**
	 * Capacity is decided by Authentication.valid from the service name alone.
	 */
	private boolean capacity(String service) {
		return auth.valid(service);
	}
	
	/**
	 * Answers an empty 200 with no checks at all, even before the server has started.
	 */
	@GET
    @Path("test")
    public Response test() {
        return Response.ok().build();
    }
}
