/*
 * Buffers QueueItems bound for APNs delivery in one shared ConcurrentLinkedQueue.
 * AbstractRequestQueue supplies the capacity limit and counters. Items go in through
 * putQueueItemRequest and come out in arrival order through getQueueItemRequest. Threads that
 * block on waitService and wake others through the notify methods must synchronize on the queue
 * from getQueueItemRequestQueue, because that queue is the monitor all three use.
 */
package com.telvetia.pushserver.core.queue;

import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.AbstractRequestQueue;
import com.telvetia.platform.queue.RequestQueue;
import com.telvetia.platform.queue.bean.QueueItem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApnsPushItemQueue extends AbstractRequestQueue implements RequestQueue {
	private static final Logger LOGGER = LoggerFactory.getLogger("push");
	
	private final Queue<QueueItem> apnsPushItemQueue = new ConcurrentLinkedQueue<QueueItem>();

	private static ApnsPushItemQueue queue = null;

	private ApnsPushItemQueue(int acceptableQueueSize) {
		super(acceptableQueueSize);
	}

	public void notifyService() {
		apnsPushItemQueue.notify();
	}

	public void notifyAllService() {
		apnsPushItemQueue.notifyAll();
	}

	/**
	 * Object.wait needs the caller to hold this queue's monitor and releases it while waiting.
	 * Call it in a loop that rechecks the queue, since a wakeup does not ensure an item.
	 */
	public void waitService() throws InterruptedException {
		apnsPushItemQueue.wait();
	}

	public long getNumberOfServiceProcessed() {
		return super.getQueueItemServiced();
	}

	@Override
	public void reset() {
		super.reset();
	}

	public boolean checkQueueSize() {
		// ConcurrentLinkedQueue.size walks every node, so this check takes time in proportion to
		// the queue's length.
		return super.checkQueueSize(getRemainQueueSize());
	}

	public QueueItem getQueueItemRequest() throws PlatformException {
		try {
			// Gives null when empty, not an exception.
			return apnsPushItemQueue.poll();
		} catch (IndexOutOfBoundsException ioobEx) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21002, ioobEx);
		} catch (Exception e) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21001, e);
		}
	}

	public Queue<QueueItem> getQueueItemRequestQueue() throws PlatformException {
		return apnsPushItemQueue;
	}

	public void putQueueItemRequest(QueueItem message) throws PlatformException {
		try {
			// Logged before the add, so the debug line appears even if the add fails.
			LOGGER.debug("QueueItem is queued in ApnsPushItemQueue");
			apnsPushItemQueue.add(message);
		} catch (Exception e) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21000, e);
		}
	}

	@Override
	public int getRemainQueueSize() {
		return apnsPushItemQueue.size();
	}

	/**
	 * Only the first call's acceptableQueueSize is used. Every later call returns that same
	 * instance whatever value it passes.
	 */
	public static synchronized ApnsPushItemQueue getInstance(int acceptableQueueSize) {
		if (queue == null) {
			queue = new ApnsPushItemQueue(acceptableQueueSize);
		}
		return queue;
	}
}
