/*
 * Handles three kinds of Camel messages arriving from ActiveMQ. service() takes a list of push
 * items, but only while this node is clustered and stable. It marks each item as arriving from
 * ActiveMQ, reads the "type" field from each JSON payload, and caches each item. It then hands the
 * whole list to the shared background queue and wakes that queue's thread. request() sends the
 * cached items for a push key to a queue URI carried in the body, and receivePushMessages() drops
 * duplicates, stamps this node's system id on the rest and passes them to the private push
 * service. Every entry point relies on init() having filled the queue reference and the Camel
 * template and context, and each rethrows failures as RuntimeException.
 */
package com.telvetia.pushserver.service.activemq;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.message.ActiveMqMessageHandler;
import com.telvetia.pushserver.core.message.filter.MessageFilter;
import com.telvetia.pushserver.core.queue.RestfulPushItemListBackgroundQueue;
import com.telvetia.pushserver.core.queue.item.PushItemList;
import com.telvetia.pushserver.service.PrivatePushService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.camel.CamelContext;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ActivemqMessageService {

	private static final Logger LOGGER = LoggerFactory.getLogger("push");

	@Resource
	private PushServerContext context;
	
	@Resource
	private PushCache cache;
	
	@Resource
	private ActiveMqMessageHandler activeMqMessageHandler;
	
	// queue thread 참조를 위한 변수
	private static RestfulPushItemListBackgroundQueue restfulPushItemQueue;
	
	@Autowired
	private ApplicationContext ac;
	
	/**
	 * Looked up by bean name in init() rather than injected, so both stay null until init() has
	 * run.
	 */
	private ProducerTemplate camelTemplate;
	private CamelContext camelContext;
	
	@Resource
	private PrivatePushService pcService;
	
	@Resource
	private MessageFilter messageFilter;
	
	@Value("${tas.ip}")
	private String ip;
	
	@Value("${tas.port}")
	private String port;
	
	@PostConstruct
	public void init() {

        // thread initialize
        restfulPushItemQueue = context.getRestPushItemBackgroundQueue();
        camelTemplate = ac.getBean("camelTemplate", ProducerTemplate.class);
        camelContext = ac.getBean("pushContext", CamelContext.class);
	}
	
	
	public void service(Message message){
		try{
			
			// Returning normally here drops the items without error: nothing is cached or queued,
			// and Camel sees a successful exchange.
			if (!context.isClustered() || !context.isStable()){
				return;
			}
			
			LOGGER.info("----------------------------------------------------------------------------------------");
			LOGGER.info(">>>>>>>>>> PUSH REQ [" + message.getExchange().getFromEndpoint() + "]");
			List<PushItem> pushItemList = null;
			pushItemList = (List<PushItem>)message.getBody();
			
			for (PushItem pushItem : pushItemList){
				// The same four flag values are set on every item, whatever values it arrived
				// with.
				pushItem.setDelegated(false);
				pushItem.setInserted(true);
				pushItem.setLogQueue(false);
				pushItem.setFromActivemq(true);
				pushItem.setPpcPushStatus(pushItem.getPpcPushStatus());
				
				//message type setting
				try{		
	    			//response type을 알기 위해 payload를 변환해준다.			
	    			ObjectMapper mapper = new ObjectMapper();
	    			Map<String, Object> map = new HashMap<String, Object>();      
	    			// A payload such as {"type":"news"} sets the type to "news". A payload that is
	    			// not a JSON object, or a non-string "type", is only logged: the item keeps
	    			// its earlier type and is still cached and queued.
	    			map = mapper.readValue(pushItem.getPayload(), new TypeReference<Map<String, Object>>(){});
	    			pushItem.setType((String)map.get("type"));
				} catch(Exception e){
					LOGGER.error(e.getMessage(), e);	
				}
				
				// Each item is cached under its device message uuid before the list is queued, so
				// the queue thread can find every item in the cache.
				cache.putMessageToOnlyCache(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
			} 
			
			// All items go to the queue together as one PushItemList, after the loop has cached
			// each of them.
			putPushItems(pushItemList);
			
		}catch(Exception e){
			LOGGER.error("activemqMessageService", e);
			e.printStackTrace();
			// The failure is wrapped and rethrown so that Camel sees the exchange fail instead of
			// treating it as consumed.
			throw new RuntimeException(e);
		}
	}
	
	public void request(Message message) {
		try {
			
			// The push key comes from the "pushKey" header, and the body is taken to be the
			// destination queue URI as a String.
			String pushKey = (String) message.getHeader("pushKey");
			String queueUri = (String) message.getBody();
			
			List<PushItem> pushItems = cache.getPushItemsFromPushItemBoxCacheByPushKeyInOnlyCache(pushKey);
			
			activeMqMessageHandler.sendPrivatePushToQueue(camelContext, camelTemplate, queueUri, pushItems, pushKey, 0);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public void receivePushMessages(Message message) {
		LOGGER.info("----------------------------------------------------------------------------------------");
		LOGGER.info(">>>>>>>>>> PUSH REQ [" + message.getExchange().getFromEndpoint() + "]");

		try {

			String pushKey = (String) message.getHeader("pushKey");

			List<PushItem> pushItemList = (List<PushItem>) message.getBody();
			
			// The filter may return fewer items than it was given, and only the items it returns
			// are stamped, cached and pushed.
			pushItemList = messageFilter.filterDuplicatedMessagesBasedOnCache(pushItemList);
			
			for (PushItem item : pushItemList) {
				// Each surviving item is tagged with this node's system register id and written
				// back to the cache under its device message uuid.
				item.setSystemId(context.getSystemRegisterId());
				cache.updateMessageToOnlyCache(CacheType.PUSH_ITEM_CACHE, item.getDeviceMessageUuid(), item);
			}

			pcService.push2(pushKey, pushItemList, true);
		} catch (Exception e) {
			LOGGER.error("activemqMessageService", e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private void putPushItems(List<PushItem> pushItemList) throws PlatformException {
		try {

			// The item list is added first and notifyService is called afterwards, inside a block
			// synchronized on the queue's request queue, so the woken thread finds the new entry.
			restfulPushItemQueue.putQueueItemRequest(new PushItemList(pushItemList));
			// notify the thread
			synchronized (restfulPushItemQueue.getQueueItemRequestQueue()) {
				restfulPushItemQueue.notifyService();
			}
		} catch (PlatformException e) {
			LOGGER.error("activemq receive service", e);
			// The exception is logged here and rethrown, and service() then wraps it in a
			// RuntimeException.
			throw e;
		}
	}

}
