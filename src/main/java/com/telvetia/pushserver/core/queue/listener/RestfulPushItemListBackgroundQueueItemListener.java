/*
 * Drains the background push-list queue on one thread. Under the request-queue lock it either
 * takes the next item or waits. Outside the lock it passes the item's PushItem list to
 * MessageDirector. Errors are logged and the loop goes on until setActive(false).
 */
package com.telvetia.pushserver.core.queue.listener;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.platform.queue.listener.QueueItemListener;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.message.director.MessageDirector;
import com.telvetia.pushserver.core.queue.RestfulPushItemListBackgroundQueue;
import com.telvetia.pushserver.core.queue.item.PushItemList;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each queued push list, from REST, another cluster member or a reconnect, to the message
 * director.
 */
public class RestfulPushItemListBackgroundQueueItemListener implements QueueItemListener {
	private RestfulPushItemListBackgroundQueue queue;
	/**
	 * True only while waitService runs; getWait reports it to callers.
	 */
	private boolean isWaited = false;
	private boolean active = true;
	private static final Logger LOGGER = LoggerFactory.getLogger("push");

	@Resource
	private MessageDirector director;

	public RestfulPushItemListBackgroundQueueItemListener(PushServerContext context) {
		this.queue = context.getRestPushItemBackgroundQueue();
	}

	public void run() {
		QueueItem item = null;
		while (active) {
			try {
				// The size check and the take happen under the same lock, so no other holder of
				// that lock can empty the queue between them.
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
				// Handling runs after the lock is released, so the lock is not held while the
				// director works.
				if (item != null) {
					handle(item);
					item = null;
				}
			} catch (Exception e) {
				// Any failure is logged and the loop continues with the next item, including a
				// ClassCastException for an item that is not a PushItemList.
				LOGGER.error("RestfulPushItemListBackgroundQueueItemListener", e);
			}
		}
	}

	/**
	 * False ends the loop only at its next check, so a thread inside waitService stops only after
	 * that call returns.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	private void handle(QueueItem item) throws PlatformException {
		director.director(((PushItemList) item).getItemList());
	}

	public boolean getActive() {
		return this.active;
	}

	public boolean getWait() {
		return this.isWaited;
	}
}
