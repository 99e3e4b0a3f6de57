/*
 * Read-only GET endpoints that report per-channel push status (PPC, GCM, APNS) for single device
 * message uuids, a push group key or a list of uuids. Every endpoint applies the same gates in
 * order: server started, then credentials, then a non-empty lookup parameter. It then reads the
 * status from DatabaseMediator, and for pushPpcStatus it first checks the push item cache. Results
 * are turned into JSON by the shared converters. A PlatformException becomes 400. Not-found is
 * reported with the non-standard status 1504, except in pushStatus, which answers 200 with -1 for
 * each channel. No endpoint here checks isStable or the capacity limit.
 */
package com.telvetia.pushserver.rest;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.rest.converter.ListMapToJsonConverter;
import com.telvetia.pushserver.rest.converter.MapToJsonConverter;
import com.telvetia.pushserver.rest.converter.StringToJsonConverter;
import com.telvetia.pushserver.rest.parser.StringParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("searchList")
@Path("search")
public class SearchService {
    private static final Logger LOGGER = LoggerFactory.getLogger("push");
    
    /**
     * These converters and the parser are static and shared by all concurrent requests.
     */
    private static final StringToJsonConverter strJsonConvertor = new StringToJsonConverter();
    private static final MapToJsonConverter mapJsonConvertor = new MapToJsonConverter();
    private static final ListMapToJsonConverter listMapJsonConverter = new ListMapToJsonConverter();
    
    private static final StringParser strParser = new StringParser();
    
    @Resource
    private PushServerContext context;    
    
    @Resource
    private DatabaseMediator databaseMediator;
    
    @Resource
    private PushCache cacheManager;

    @Resource
    private Authentication auth;
    

    /**
     * Returns all three channel statuses for one device message uuid in a single JSON object.
     */
    @GET
    @Path("pushStatus")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPushStatus(@QueryParam("service") String service, 
            @QueryParam("authKey") String authKey,
            @QueryParam("deviceMessageUuid") String deviceMessageUuid) {

        LOGGER.debug("/searchList/pushStatus :"+service+" device message uuid"+deviceMessageUuid);

        if (!context.isServerStarted()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        if (!authenticate(service, authKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (StringUtils.defaultIfEmpty(deviceMessageUuid, "").equals("")) {
            return Response.status(Status.NO_CONTENT).build();
        }

        try {
            PushItem item = databaseMediator.getPushStatus(deviceMessageUuid);
            Map<String, Object> map = new HashMap<String, Object>();
            // A missing record is not an error here: the caller gets 200 with -1 for every channel
            // instead of the 1504 used by the other lookups.
            if (item == null) {
                map.put("ppcPushStatus", -1);
                map.put("gcmPushStatus", -1);
                map.put("apnsPushStatus", -1);
            } else {
                map.put("ppcPushStatus", item.getPpcPushStatus());
                map.put("gcmPushStatus", item.getGcmPushStatus());
                map.put("apnsPushStatus", item.getApnsPushStatus());
            }
            return Response.ok(mapJsonConvertor.convert(map)).build();
        } catch (PlatformException e) {
            LOGGER.error("push rest search service", e);
            return Response.status(Status.BAD_REQUEST).build();
        }        
    }

    //Get Push Items By Push Group Key
    @GET
    @Path("pushPpcStatusWithPushGroupKey")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPushPpcStatusWithPushGroupKey(@QueryParam("service") String service, 
            @QueryParam("authKey") String authKey,
            @QueryParam("pushGroupKey") String pushGroupKey) {
        // Each item found is returned as a map of its three channel statuses plus its device
        // message uuid.
        LOGGER.debug("/searchList/pushPpcStatusWithPushGroupKey :"+service+"push group key"+pushGroupKey);

        if (!context.isServerStarted()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        if (!authenticate(service, authKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (StringUtils.defaultIfEmpty(pushGroupKey, "").equals("")) {
            return Response.status(Status.NO_CONTENT).build();
        }

        // Null and an empty list from the database are treated alike and both answered with 1504.
        List<PushItem> items = null;
        try {
            items = databaseMediator.getPushStatusWithPushGroupKey(pushGroupKey);
            if (items == null || items.size() == 0) {
                // no push data found
                return Response.status(1504).build();
            } else {
                return Response.ok(listMapJsonConverter.convert(filterPushItem(items))).build();
            }
        } catch (PlatformException e) {
            LOGGER.error("push rest search service", e);
            return Response.status(Status.BAD_REQUEST).build();
        }
    }
    
    //Get Push Items By Device Message UUIDs
    @GET
    @Path("pushPpcStatusByDeviceMessageUuids")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPushPpcStatusByDeviceMessageUuids(@QueryParam("service") String service, 
            @QueryParam("authKey") String authKey,
            @QueryParam("deviceMessageUuids") String deviceMessageUuids) {
        // The single query parameter carries several uuids; StringParser turns it into the list
        // passed to the database lookup.
        LOGGER.debug("/searchList/pushPpcStatusByDeviceMessageUuids :"+service+" messageUuids"+deviceMessageUuids);

        if (!context.isServerStarted()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        if (!authenticate(service, authKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (StringUtils.defaultIfEmpty(deviceMessageUuids, "").equals("")) {
            return Response.status(Status.NO_CONTENT).build();
        }

        List<PushItem> items = null;
        try {
        	List<String> deviceMessageUuidList = strParser.parse(deviceMessageUuids);

        	// Items not found are absent from the result; 1504 is returned only when none of the
        	// uuids match.
        	items = databaseMediator.getPushStatusByMessageUuids(deviceMessageUuidList);
            if (items == null || items.size() == 0) {
                return Response.status(1504).build();
            } else {
                return Response.ok(listMapJsonConverter.convert(filterPushItem(items))).build();
            }
        } catch (PlatformException e) {
            LOGGER.error("push rest search service", e);
            return Response.status(Status.BAD_REQUEST).build();
        }
    }
     
    /**
     * Builds one map per item, in input order, with the keys ppcPushStatus, gcmPushStatus,
     * apnsPushStatus and deviceMessageUuid. An empty input yields an empty list, though the
     * callers never pass one.
     */
    private List<Map<String,Object>> filterPushItem(List<PushItem> items) {
    	List<Map<String,Object>> temp = new ArrayList<Map<String,Object>>();
    	
    	for(PushItem item : items) {
    		Map<String, Object> map = new HashMap<String, Object>();
            map.put("ppcPushStatus", item.getPpcPushStatus());
            map.put("gcmPushStatus", item.getGcmPushStatus());
            map.put("apnsPushStatus", item.getApnsPushStatus());
            map.put("deviceMessageUuid", item.getDeviceMessageUuid());
            temp.add(map);
    	}
    	
    	return temp;
    }
    
    /**
     * This is the only single-channel lookup that consults the cache before the database.
     */
    @GET
    @Path("pushPpcStatus")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPushPpcStatus(@QueryParam("service") String service, 
            @QueryParam("authKey") String authKey,
            @QueryParam("deviceMessageUuid") String deviceMessageUuid) {
        LOGGER.debug("/searchList/pushPpcStatus :"+service+" device message uuid"+deviceMessageUuid);

        if (!context.isServerStarted()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        if (!authenticate(service, authKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (StringUtils.defaultIfEmpty(deviceMessageUuid, "").equals("")) {
            return Response.status(Status.NO_CONTENT).build();
        }

        try {
            // PushServiceList.handleDefault puts items into PUSH_ITEM_CACHE under their device
            // message uuid, so a recently pushed item can be answered from memory. The cached
            // status may therefore be newer or older than the stored one, depending on what
            // updates each store.
            PushItem item = cacheManager.getMessage(CacheType.PUSH_ITEM_CACHE, deviceMessageUuid);
            if (item == null) {
                // not in the cache, look it up in the database
                item = databaseMediator.getPushPpcStatus(deviceMessageUuid);
            }

            if (item == null) {
                return Response.status(1504).build();
            } else {
                // The numeric status is turned into a string and then wrapped as JSON by the
                // string converter.
                return Response.ok(strJsonConvertor.convert(String.valueOf(item.getPpcPushStatus()))).build();
            }
        } catch (PlatformException e) {
            LOGGER.error("push rest search service", e);
            return Response.status(Status.BAD_REQUEST).build();
        }
       
    }

    /**
     * Reads only from the database, with no cache lookup, unlike getPushPpcStatus.
     */
    @GET
    @Path("pushGcmStatus")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPushGcmStatus(@QueryParam("service") String service, 
            @QueryParam("authKey") String authKey,
            @QueryParam("deviceMessageUuid") String deviceMessageUuid) {
        LOGGER.debug("/searchList/pushGcmStatus :"+service+"message uuid"+deviceMessageUuid);

        if (!context.isServerStarted()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        if (!authenticate(service, authKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (StringUtils.defaultIfEmpty(deviceMessageUuid, "").equals("")) {
            return Response.status(Status.NO_CONTENT).build();
        }

        try {
            PushItem item = databaseMediator.getPushGcmStatus(deviceMessageUuid);
            if(item == null) {
                return Response.status(1504).build();
            } else {
                return Response.ok(strJsonConvertor.convert(String.valueOf(item.getGcmPushStatus()))).build();
            }
        } catch (PlatformException e) {
            LOGGER.error("push rest search service", e);
            return Response.status(Status.BAD_REQUEST).build();
        }        
    }
    
    /**
     * Same flow as getPushGcmStatus but returns the APNS status field.
     */
    @GET
    @Path("pushApnsStatus")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPushApnsStatus(@QueryParam("service") String service, 
            @QueryParam("authKey") String authKey,
            @QueryParam("deviceMessageUuid") String deviceMessageUuid) {
        LOGGER.debug("/searchList/pushApnsStatus:"+service+" device message uuid"+deviceMessageUuid);

        if (!context.isServerStarted()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        if (!authenticate(service, authKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (StringUtils.defaultIfEmpty(deviceMessageUuid, "").equals("")) {
            return Response.status(Status.NO_CONTENT).build();
        }

        try {
            PushItem item = databaseMediator.getPushApnsStatus(deviceMessageUuid);
            if(item == null) {
                return Response.status(1504).build();
            } else {
                return Response.ok(strJsonConvertor.convert(String.valueOf(item.getApnsPushStatus()))).build();
            }
        } catch (PlatformException e) {
            LOGGER.error("push rest search service", e);
            return Response.status(Status.BAD_REQUEST).build();
        }
    }
   
   /**
    * Only the credential check is applied; unlike PushServiceList, no per-service capacity check
    * follows.
    */
   private boolean authenticate(String service, String authKey) {
       return auth.enPass(service, authKey);
    }
}
