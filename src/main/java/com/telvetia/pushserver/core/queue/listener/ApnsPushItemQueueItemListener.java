/*
 * Consumes the APNs push item queue from PushServerContext in its own loop and hands each polled
 * item to the injected ApnsPushService outside the queue lock. When the queue is empty, the thread
 * waits on the queue object, with isWaited set for getWait, until another thread notifies it.
 */
package com.telvetia.pushserver.core.queue.listener;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.platform.queue.listener.QueueItemListener;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.queue.ApnsPushItemQueue;
import com.telvetia.pushserver.service.ApnsPushService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApnsPushItemQueueItemListener implements QueueItemListener {
	private ApnsPushItemQueue queue;
	private boolean isWaited = false;
	private boolean active = true;
	private static final Logger LOGGER = LoggerFactory.getLogger("push");

	@Resource
	private ApnsPushService apnsService;

	public ApnsPushItemQueueItemListener(PushServerContext context) {
		this.queue = context.getApnsPushItemQueue();
	}

	public void run() {
		QueueItem item = null;
		while (active) {
			try {
				synchronized (queue.getQueueItemRequestQueue()) {
					if (queue.getRemainQueueSize() > 0) {
						item = queue.getQueueItemRequest();
					} else {
						item = null;
						isWaited = true;
						queue.waitService();
						isWaited = false;
					}
				}
				if (item != null) {
					handle(item);
					item = null;
				}
			} catch (Exception e) {
				LOGGER.error("ApnsPushItemQueueItemListener", e);
			}
		}
	}

	/**
	 * Clearing active stops the loop only at its next check, so a waiting thread must also be
	 * notified before it exits.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	private void handle(QueueItem item) throws PlatformException {
		LOGGER.debug("QueueItem is handled in ApnsPushItemQueueItemListener");
		apnsService.onMessageReceived(item);
	}

	public boolean getActive() {
		return this.active;
	}

	public boolean getWait() {
		return this.isWaited;
	}
}
