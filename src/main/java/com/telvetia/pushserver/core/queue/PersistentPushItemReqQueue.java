/*
 * Buffers incoming persistent push requests as QueueItems in one shared ConcurrentLinkedQueue, and
 * inherits capacity checks and counters from AbstractRequestQueue. putQueueItemRequest logs each
 * request at info level and enqueues it, and getQueueItemRequest hands items out oldest first.
 * Waiting and waking go through the inner queue's monitor, so a thread using waitService or the
 * notify methods must first synchronize on the object from getQueueItemRequestQueue.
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

public class PersistentPushItemReqQueue extends AbstractRequestQueue implements RequestQueue {
	private static final Logger LOGGER = LoggerFactory.getLogger("push");
	
	private final Queue<QueueItem> persistentPushItemReqQueue = new ConcurrentLinkedQueue<QueueItem>();

	private static PersistentPushItemReqQueue queue = null;

	private PersistentPushItemReqQueue(int acceptableQueueSize) {
		super(acceptableQueueSize);
	}

	/**
	 * The caller must already hold the inner queue's monitor, or Java throws
	 * IllegalMonitorStateException.
	 */
	public void notifyService() {
		persistentPushItemReqQueue.notify();
	}

	public void notifyAllService() {
		persistentPushItemReqQueue.notifyAll();
	}

	public void waitService() throws InterruptedException {
		// Must be called while synchronized on the inner queue. The monitor is released during the
		// wait and held again before the method returns.
		persistentPushItemReqQueue.wait();
	}

	public long getNumberOfServiceProcessed() {
		return super.getQueueItemServiced();
	}

	@Override
	public void reset() {
		super.reset();
	}

	public boolean checkQueueSize() {
		// The count comes from ConcurrentLinkedQueue.size, which traverses the queue, so on a busy
		// queue it is only an estimate.
		return super.checkQueueSize(getRemainQueueSize());
	}

	public QueueItem getQueueItemRequest() throws PlatformException {
		try {
			// Null means the queue was empty at the moment of the poll.
			return persistentPushItemReqQueue.poll();
		} catch (IndexOutOfBoundsException ioobEx) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21002, ioobEx);
		} catch (Exception e) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21001, e);
		}
	}

	public Queue<QueueItem> getQueueItemRequestQueue() throws PlatformException {
		// Exposes the live queue, not a copy, so this object doubles as the lock for the wait and
		// notify methods.
		return persistentPushItemReqQueue;
	}

	public void putQueueItemRequest(QueueItem message) throws PlatformException {
		try {
			// Both banner lines are written at info level for every request, ahead of the add.
			LOGGER.info("----------------------------------------------------------------------------------------");
			LOGGER.info(">>>>>>>>>> PUSH REQ [PersistentPushItem]");
			persistentPushItemReqQueue.add(message);
		} catch (Exception e) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21000, e);
		}
	}

	@Override
	public int getRemainQueueSize() {
		return persistentPushItemReqQueue.size();
	}

	/**
	 * The first caller fixes acceptableQueueSize for the whole process, and any different value
	 * passed later is ignored.
	 */
	public static synchronized PersistentPushItemReqQueue getInstance(int acceptableQueueSize) {
		if (queue == null) {
			queue = new PersistentPushItemReqQueue(acceptableQueueSize);
		}
		return queue;
	}
}
