/*
 * Drains the GCM push item queue from PushServerContext in a loop. Under the queue's lock it polls
 * one item, or waits on that lock until notified if the queue is empty. It then hands any item to
 * the injected GcmPushService once the lock is released.
 */
package com.telvetia.pushserver.core.queue.listener;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.platform.queue.listener.QueueItemListener;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.queue.GcmPushItemQueue;
import com.telvetia.pushserver.service.GcmPushService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmPushItemQueueItemListener implements QueueItemListener {
	private GcmPushItemQueue queue;
	private boolean isWaited = false;
	private boolean active = true;
	private static final Logger LOGGER = LoggerFactory.getLogger("push");

	@Resource
	private GcmPushService gcmService;

	public GcmPushItemQueueItemListener(PushServerContext context) {
		this.queue = context.getGcmPushItemQueue();
	}

	public void run() {
		QueueItem item = null;
		while (active) {
			try {
				// The queue object is both the lock and the wait monitor, so waitService is legal
				// here, and a producer must notify while holding the same lock.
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
				LOGGER.error("GcmPushItemQueueItemListener", e);
			}
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * A PlatformException from the service propagates to run, where it is logged and the item is
	 * not retried.
	 */
	private void handle(QueueItem item) throws PlatformException {
		LOGGER.debug("QueueItem is handled in GcmPushItemQueueItemListener");
		gcmService.onMessageReceived(item);
	}

	public boolean getActive() {
		return this.active;
	}

	public boolean getWait() {
		return this.isWaited;
	}
}
