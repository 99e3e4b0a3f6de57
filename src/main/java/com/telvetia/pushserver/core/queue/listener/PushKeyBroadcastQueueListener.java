/*
 * Runs a worker loop that drains the push-key broadcast queue, publishing each key item to an
 * ActiveMQ topic through Camel. After publishing, it looks up cached push items for that key
 * within the service's valid period that have not yet moved to another server. Those items go to
 * the RESTful background queue as one PushItemList, and its consumer is woken. Errors are logged
 * and the loop carries on until setActive(false) is seen at the top of a pass.
 */
package com.telvetia.pushserver.core.queue.listener;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.platform.queue.listener.QueueItemListener;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.message.ActiveMqMessageHandler;
import com.telvetia.pushserver.core.queue.PushKeyBroadcastQueue;
import com.telvetia.pushserver.core.queue.RestfulPushItemListBackgroundQueue;
import com.telvetia.pushserver.core.queue.item.PushItemList;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import java.util.List;

import javax.annotation.Resource;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/***************************************************
 * 개인(PK) 정보를 ActiveMQ 토픽으로 브로드캐스트하고,
 * 아직 다른 Push Server로 이동되지 않은 PushItem을 재전송 Queue에 넣는 Queue Listener
 **************************************************/
public class PushKeyBroadcastQueueListener implements QueueItemListener {
	/**
	 * Static but assigned in every constructor, so all instances share whichever queue was set
	 * last.
	 */
	static private RestfulPushItemListBackgroundQueue restfulPushItemQueue;
	private PushKeyBroadcastQueue queue;
	private boolean isWaited = false;
	private boolean active = true;
	private final static Logger errLogger = LoggerFactory.getLogger("ERROR");
	private final static Logger initlogger = LoggerFactory.getLogger("system");
	ProducerTemplate camelTemplate;
	CamelContext camelContext;
	@Resource private ActiveMqMessageHandler activemqMessageHandler;
	/**
	 * Camel endpoint URI for the topic, built from the domain and topic.pushKey properties.
	 */
	@Value("topicActivemq:topic:${domain}.${topic.pushKey}") private String pushKeyTopic;
	@Resource private PushServerContext context;
	@Resource private PushCache cache;
	
	public PushKeyBroadcastQueueListener(PushServerContext context) {
		this.queue = context.getPushKeyBroadcastQueue();
		this.restfulPushItemQueue = context.getRestPushItemBackgroundQueue();
		this.camelTemplate = context.getApplicationContext().getBean("camelTemplate", ProducerTemplate.class);
		this.camelContext = context.getApplicationContext().getBean("pushContext", CamelContext.class);
	}

	@Override
	public void run() {
		if(initlogger.isInfoEnabled()) {
			initlogger.info("PushKeyBroadcastQueueListener is started");
		}
		QueueItem item = null;

		while (active) {
			try {
				// The size check and the wait share one lock, so an item cannot arrive unseen
				// between them.
				synchronized (queue.getQueueItemRequestQueue()) {
					if (queue.getRemainQueueSize() > 0) {
						item = queue.getQueueItemRequest();
					} else {
						this.isWaited = true;
						item = null;
						this.queue.waitService();
						this.isWaited = false;
					}
				}
				
				//Activemq 메세지 전송
				if (item != null) {
					storePushKeyToPsMap(item);
				}
				
				item = null;
			} catch (Exception e) {
				// Only the exception message is logged, without a stack trace, and the loop
				// continues.
				errLogger.error(e.getMessage());
			}
		}

		if(initlogger.isInfoEnabled()) {
			initlogger.debug("PushKeyBroadcastQueueListener["+Thread.currentThread().getName()+"] is died");
		}
	}
	
	/**
	 * Publishes first and resends second; if the publish throws, the resend for this key is
	 * skipped. The item must be a PushKeyItem or the cast throws.
	 */
	private void storePushKeyToPsMap(QueueItem item) throws Exception {
		//PushKey 정보를 토픽으로 전송
		this.activemqMessageHandler.sendPushKeyItemToTopic( this.camelContext, this.camelTemplate, this.pushKeyTopic, item );
		//유효 기간 내 다른 서버로 이동되지 않은 PushItem이 있는 경우 PushItemList Q에 전송  
		PushKeyItem pushKeyItem = (PushKeyItem) item;
		reSendNotYetMovedToOtherSystem(pushKeyItem.getPrivatePushKey(), pushKeyItem.getSvcName());
		pushKeyItem = null;
	}

	private void reSendNotYetMovedToOtherSystem(String pushKey, String serviceName) throws Exception {
		int pushDataValidPeriod = context.getPushSearchPeriod(serviceName);
		List<PushItem> items = cache.getPushItemsForNotYetMovedToOtherServerByPushKey(pushKey, pushDataValidPeriod);
		// With no pending items, nothing is queued and the background consumer is not woken.
		if (items.size() == 0) return;
		putPushItems(items);
		items = null;
	}
	
	private void putPushItems(List<PushItem> pushItemList) throws PlatformException {
		try {
			restfulPushItemQueue.putQueueItemRequest(new PushItemList(pushItemList));

			// Notifies while holding the queue's request-queue lock, the same lock its consumer
			// holds while checking and waiting.
			synchronized (restfulPushItemQueue.getQueueItemRequestQueue()) {
				restfulPushItemQueue.notifyService();
			}
		} catch (PlatformException e) {
			// Logged here and rethrown, so the run loop logs it again and moves on to the next
			// item.
			errLogger.error("activemq receive service", e);
			throw e;
		}
	}
	
	public void setActive(boolean t) {
		this.active = t;
	}

	public boolean getActive() {
		return active;
	}

	public boolean getWait() {
		return isWaited;
	}
}
