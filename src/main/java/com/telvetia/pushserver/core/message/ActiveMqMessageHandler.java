/*
 * Sends push traffic through Camel to ActiveMQ queues and topics, retrying each failed send by
 * calling the same method again with a raised count. Private push lists go either to a queue
 * derived from the domain and the server the push key is connected to, or to a queue URI the
 * caller gives. Persistent-message requests go to the target server's -pushKey queue. Push key
 * items, auth values, server info and heartbeats go to caller-named topics. Queue pushes that
 * exhaust their retries mark every item with the ETC_EXCEPTION code in the item cache, while the
 * other sends only log.
 */
package com.telvetia.pushserver.core.message;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.auth.encode.AuthValues;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.cluster.ServerHeartbeat;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.monitor.PushServerInfo;
import com.telvetia.pushserver.db.queue.PushKeyItem;
import com.telvetia.pushserver.service.activemq.ActivemqPushKeyMapService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ActiveMqMessageHandler {

	/**
	 * Logs to the logger named mq rather than one named after the class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("mq");
	
	@Autowired
	private ActivemqPushKeyMapService pushKeyMaps;
	@Resource
	private PushServerContext context;
	@Resource
	private PushCache cacheManager;

	/**
	 * Prefix of every queue name built here, as in activemq:queue:<domain>.ps-<serverInfo>.
	 */
	@Value("${domain}")
	private String domain;
	
	/**
	 * Targets the queue of the server the push key is connected to; with domain d and connected
	 * server s1, the queue is activemq:queue:d.ps-s1. When no connected server is found, nothing
	 * is sent and nothing is logged.
	 */
	public void sendPrivatePushToQueue(CamelContext camelContext, ProducerTemplate camelTemplate, List<PushItem> pushItems , String pushKey, final int retryCnt) throws PlatformException {
		if ( StringUtils.isBlank(pushKey) ) {
			// Push Key Item이 Null인 상활에서 Exception Throw하지 말고 로그 남길 것
			LOGGER.error("Push Key is empty");
			return;
		}
		
		String serverInfo = this.pushKeyMaps.getConnectedServerInfo(pushKey);
		if ( serverInfo != null ) {
			String queueUri = "activemq:queue:"+this.domain+".ps-" + serverInfo;
			Endpoint endpoint = camelContext.getEndpoint(queueUri);
			Exchange exchange = endpoint.createExchange();
			// InOnly makes the send one-way, so it does not wait for a reply message.
			exchange.setPattern(ExchangePattern.InOnly);
			Message message = exchange.getIn();
			// The id is the current time in milliseconds, a dash and the push key, for example
			// 1700-k1.
			message.setMessageId(System.currentTimeMillis()+"-"+pushKey);
			message.setHeader("pushKey", pushKey);
			
			if(!StringUtils.isBlank((String) message.getHeader("pushKey"))) {
				message.setBody(pushItems);
				exchange = camelTemplate.send(endpoint, exchange);
				// Only the innermost call logs and marks failure; outer calls just return.
				// Starting from retryCnt 0 with a limit of 3, sends are tried at counts 0, 1, 2
				// and 3, four in all, before giving up.
				if (exchange.isFailed()) {
					if(retryCnt < context.getMaxRetryCntInActivemq()) {
						this.sendPrivatePushToQueue(camelContext, camelTemplate, pushItems, pushKey, retryCnt+1);
					}else {
						LOGGER.info("Send PushItems to {" + queueUri + "} {FAILED}");
						Exception e = exchange.getException();
						if (e != null) {
							LOGGER.error(e.getMessage(), e);
						}
						
						// Each item is marked both on the object and in the push item cache, keyed
						// by its device message uuid.
						for( PushItem pushItem : pushItems ) {
							pushItem.setPpcPushStatus( PushStatus.ETC_EXCEPTION.getCode() );
							this.cacheManager.updateMessagePpcStatus(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), PushStatus.ETC_EXCEPTION.getCode());
						}
					}
				} else {
					// Counted once, on the send that went through.
					this.context.addDelegatedMessageCnt(pushItems.size());
					LOGGER.info("Send PushItems to {" + queueUri + "} {SUCCESS}");
				}
			}
		}
	}
	
	/**
	 * Sends a persistent-message request for the key to the <domain>.ps-<serverInfo>-pushKey
	 * queue. The body names this server's own <domain>.ps-<own server info>-persistent queue. A
	 * null serverInfo sends nothing.
	 */
	public void requestPersistentMessagesToQueue( CamelContext camelContext, ProducerTemplate camelTemplate, String serverInfo, String pushKey, int retryCnt ) throws PlatformException {
		// 유효성 Check
		if ( StringUtils.isBlank(pushKey) ) {
			// Push Key Item이 Null인 상활에서 Exception Throw하지 말고 로그 남길 것
			LOGGER.error("Push Key is empty");
			return;
		}
		
		if ( serverInfo != null ) {
			
			String queueUri = "activemq:queue:"+this.domain+".ps-" + serverInfo + "-pushKey";
			Endpoint endpoint = camelContext.getEndpoint(queueUri);
			Exchange exchange = endpoint.createExchange();
			exchange.setPattern(ExchangePattern.InOnly);
			Message message = exchange.getIn();
			message.setMessageId(System.currentTimeMillis()+"-"+pushKey);
			message.setHeader("pushKey", pushKey);
			
			if(!StringUtils.isBlank((String) message.getHeader("pushKey"))) {
				// Body 에는 Persistent Message 를 내려 보내는 Server 정보를 전송한다.
				message.setBody( "activemq:queue:"+this.domain+".ps-" + this.context.getServerInfo() + "-persistent" );
				exchange = camelTemplate.send(endpoint, exchange);
				// Exhausted retries here are only logged, at debug level; no push item status
				// changes.
				if (exchange.isFailed()) {
					if(retryCnt < context.getMaxRetryCntInActivemq()) {
						this.requestPersistentMessagesToQueue( camelContext, camelTemplate, serverInfo, pushKey, retryCnt+1 );
					}else {
						LOGGER.debug("Send PersistentMessageReq to {" + queueUri + "} {FAILED}");
						Exception e = exchange.getException();
						if (e != null) {
							LOGGER.error(e.getMessage(), e);
						}
					}
				} else {
					LOGGER.debug("Send PersistentMessageReq to {" + queueUri + "} {SUCCESS}");
				}
			}
		}
	}
	
	/**
	 * Same flow as the other overload, except that the caller gives the full queue URI instead of
	 * it being derived from the connected server; a null URI sends nothing.
	 */
	public void sendPrivatePushToQueue(CamelContext camelContext, ProducerTemplate camelTemplate, String queueUri, List<PushItem> pushItems, String pushKey, final int retryCnt) throws PlatformException {
		if (StringUtils.isBlank(pushKey)) {
			// Push Key Item이 Null인 상활에서 Exception Throw하지 말고 로그 남길 것
			LOGGER.error("Push Key is empty");
			return;
		}
		
		if ( queueUri != null ) {
			Endpoint endpoint = camelContext.getEndpoint(queueUri);
			Exchange exchange = endpoint.createExchange();
			exchange.setPattern(ExchangePattern.InOnly);
			Message message = exchange.getIn();
			message.setMessageId(System.currentTimeMillis() + "-" + pushKey);
			message.setHeader("pushKey", pushKey);

			if (!StringUtils.isBlank((String) message.getHeader("pushKey"))) {
				message.setBody(pushItems);
				exchange = camelTemplate.send(endpoint, exchange);
				if (exchange.isFailed()) {
					if (retryCnt < context.getMaxRetryCntInActivemq()) {
						this.sendPrivatePushToQueue(camelContext, camelTemplate, queueUri, pushItems, pushKey, retryCnt + 1);
					} else {
						LOGGER.info("Send PushItems to {" + queueUri + "} {FAILED}");
						Exception e = exchange.getException();
						if (e != null) {
							LOGGER.error(e.getMessage(), e);
						}

						for (PushItem pushItem : pushItems) {
							pushItem.setPpcPushStatus(PushStatus.ETC_EXCEPTION.getCode());
							this.cacheManager.updateMessagePpcStatus(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), PushStatus.ETC_EXCEPTION.getCode());
						}
					}
				} else {
					// Reached only on the send that succeeded, so a send that needed retries still
					// adds the list size once.
					this.context.addDelegatedMessageCnt(pushItems.size());
					LOGGER.info("Send PushItems to {" + queueUri + "} {SUCCESS}");
				}
			}
		}
	}
	
	/**
	 * The item must be a PushKeyItem. The body is a map of its push key, locale, server info and
	 * service name under fixed keys.
	 */
	public void sendPushKeyItemToTopic(CamelContext camelContext, ProducerTemplate camelTemplate, String topicUri, QueueItem item) {
		
		Exchange exchange = camelContext.getEndpoint( topicUri ).createExchange();

		Message message = exchange.getIn();
		PushKeyItem pushKeyItem = (PushKeyItem) item;
		Map< String, Object > map = new HashMap< String, Object>();
		map.put( "PUSH_KEY", pushKeyItem.getPrivatePushKey() );
		map.put( "PUSH_LOCALE", pushKeyItem.getLocale() );
		map.put( "SERVER_INFO", pushKeyItem.getServerInfo() );
		map.put( "SERVICE_NAME", pushKeyItem.getSvcName() );
		
		message.setBody(map);
		
		exchange = camelTemplate.send(topicUri, exchange);
		if (exchange.isFailed()) {
			// The retry count lives on the item, so a new item with count 0 gets five sends
			// (counts 0 to 4), while an item arriving with a count already set gets fewer. The
			// count also stays raised on the item afterward.
			pushKeyItem.setRetryCnt(pushKeyItem.getRetryCnt() + 1);
			if (pushKeyItem.getRetryCnt() < 5) {
				this.sendPushKeyItemToTopic(camelContext, camelTemplate, topicUri, item);
			} else {
				LOGGER.info("Send PushKeyItem to {" + topicUri + "} {FAILED}");
				Exception e = exchange.getException();
				if (e != null) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		} else {
			LOGGER.info("Send PushKeyItem to {" + topicUri + "} {SUCCESS}");
		}
	}
	 
	/**
	 * Sends every value of the map as a list, with the systemId header. A null map returns before
	 * any send, though the exchange has already been created.
	 */
	public void sendAuthValuesToTopic(CamelContext camelContext, ProducerTemplate camelTemplate, String topicUri, String systemId, Map< String, AuthValues > auths, int reCnt) {
		Exchange exchange = camelContext.getEndpoint(topicUri).createExchange();
		Message message = exchange.getIn();
		message.setHeader("systemId", systemId);
		List<AuthValues> authList = new ArrayList<AuthValues>();
		if( auths == null ) {
			return;
		}
		Iterator< String > itr = auths.keySet().iterator();
		while( itr.hasNext() ) {
			String key = itr.next();
			authList.add( auths.get(key) );
		}
		
		message.setBody( authList );
		exchange = camelTemplate.send( topicUri, exchange);
		if ( exchange.isFailed() ) {
			// Starting from reCnt 0, sends are tried at 0, 1, 2 and 3, four in all, before the
			// failure is logged at debug level.
			if ( reCnt < 3 ) {
				reCnt++;
				this.sendAuthValuesToTopic(camelContext, camelTemplate, topicUri, systemId, auths, reCnt);
			} else {
				LOGGER.debug("Send AuthValues to {" + topicUri + "} {FAILED}");
				Exception e = exchange.getException();
				if (e != null) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		} else {
			LOGGER.trace("Send AuthValues to {" + topicUri + "} {SUCCESS}");
		}
	}
	 
	// Topic 에 Server Info를 내려 보내는 함수.
	public void sendServerInfoToTopic(CamelContext camelContext, ProducerTemplate camelTemplate, String topicUri, String systemId, PushServerInfo serverInfo, int reCnt) {

		// Retries as sendAuthValuesToTopic does: at most four sends from reCnt 0, then a debug
		// log.
		Exchange exchange = camelContext.getEndpoint(topicUri).createExchange();
		Message message = exchange.getIn();
		message.setHeader("systemId", systemId);

		message.setBody(serverInfo);
		exchange = camelTemplate.send(topicUri, exchange);
		
		if (exchange.isFailed()) {
			if (reCnt < 3) {
				reCnt++;
				this.sendServerInfoToTopic(camelContext, camelTemplate, topicUri, systemId, serverInfo, reCnt);
			} else {
				LOGGER.debug("Send ServerInfo to {" + topicUri + "} {FAILED}");
				
				Exception e = exchange.getException();
				if (e != null) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		} else {
			LOGGER.trace("Send ServerInfo to {" + topicUri + "} {SUCCESS}");
		}
	}

	/**
	 * Uses the same four-send retry from reCnt 0 as the other topic sends, but a final failure
	 * logs at error level.
	 */
	public void sendHeartbeatToTopic(CamelContext camelContext, ProducerTemplate camelTemplate, String topicUri, String systemId, ServerHeartbeat heartbeat, int reCnt) {
		Exchange exchange = camelContext.getEndpoint(topicUri).createExchange();
		Message message = exchange.getIn();
		message.setHeader("systemId", systemId);
		message.setBody(heartbeat);

		exchange = camelTemplate.send(topicUri, exchange);
		
		if (exchange.isFailed()) {
			if (reCnt < 3) {
				reCnt++;
				this.sendHeartbeatToTopic(camelContext, camelTemplate, topicUri, systemId, heartbeat, reCnt);
				
			} else {
				LOGGER.error("Send ServerHeart to {" + topicUri + "} {FAILED}");
				
				Exception e = exchange.getException();
				if (e != null) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		} else {
			LOGGER.trace("Send ServerHeart to {" + topicUri + "} {SUCCESS}");
		}
	}
}
