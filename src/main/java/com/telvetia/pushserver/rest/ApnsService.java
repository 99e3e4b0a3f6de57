/*
 * Stores APNS and GCM push keys for devices that the push key cache already knows. A form POST
 * passes three checks in turn: server stability, service credentials, then non-empty data. The
 * data is then parsed into PushKeyItem entries. Every entry's private key is checked against the
 * cache before any entry goes to the shared update process, and each outcome maps to its own HTTP
 * status.
 */
package com.telvetia.pushserver.rest;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.key.PushKeyItem;
import com.telvetia.pushserver.core.pushkey.PushKeyGcmApnsUpdateProcess;
import com.telvetia.pushserver.rest.parser.ApnsGcmJacksonParser;
import com.telvetia.pushserver.rest.parser.Parser;

import java.util.List;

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

@Component("apns")
@Path("apns")
public class ApnsService {
	
	private static final Logger errLogger = LoggerFactory.getLogger("ERROR");

	/**
	 * Declared as the Parser interface, but parsePushKeyItems casts it to ApnsGcmJacksonParser, so
	 * it must stay that type.
	 */
	private Parser parser = new ApnsGcmJacksonParser();
	
	@Resource
	private PushServerContext context;
	@Resource
	private PushKeyGcmApnsUpdateProcess gcmApnsUpdateProcess;
	@Resource
	private PushCache cacheManager;
	@Resource
	private Authentication auth;

	@POST
	@Path("save")
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response execute(@FormParam("service") String service, @FormParam("authKey") String password, @FormParam("data") String data) {
		// Checks run in order and the first failure returns at once. An unstable context gives
		// 503, bad credentials give 401, and null or empty data gives 204.
		if (!context.isStable()) return Response.status(Status.SERVICE_UNAVAILABLE).build();
		// id,password is allowed
		if (!authenticate(service, password)) return Response.status(Status.UNAUTHORIZED).build();
		// accepted data
		if (StringUtils.defaultIfEmpty(data, "").equals("")) return Response.status(Status.NO_CONTENT).build();

		try {
			// data parsing
			List<PushKeyItem> pushKeyItemList = parsePushKeyItems(data);
			// validate Device 
			for (PushKeyItem item : pushKeyItemList) {
				// Every item is checked before any is stored, so one unregistered private key
				// rejects the whole batch with 412 and nothing is written.
				if(!cacheManager.validatePushKeyInfo(CacheType.PUSH_KEY_CACHE, item.getPrivatePushKey())){
					errLogger.error(":" + item.getPrivatePushKey() + ": Not Registered Device");
					return Response.status(Status.PRECONDITION_FAILED).build();
				}				
			}
			// Each item's APNS and GCM keys are passed together, so one call updates both channels
			// for that private key.
			for (PushKeyItem item : pushKeyItemList) {
				// serviceName, private key, apns key, gcm key
				gcmApnsUpdateProcess.handleGcmApnsKey(service, item.getPrivatePushKey(), item.getApnsPushKey(), item.getGcmPushKey());
			}
			return Response.status(Status.OK).build();
		} catch (PlatformException e) {
			errLogger.error("push rest push service", e);
			return Response.status(Status.BAD_REQUEST).build();
		}
	}

	/**
	 * Delegates the credential check to Authentication.enPass, using the service name and the
	 * authKey form value.
	 */
	private boolean authenticate(String service, String password) {
		return auth.enPass(service, password);
	}

	private List<PushKeyItem> parsePushKeyItems(String data) throws PlatformException {
		return ((ApnsGcmJacksonParser)parser).parse(data);
	}	
}
