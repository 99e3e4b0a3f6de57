/*
 * Holds push-key broadcast requests in one process-wide ConcurrentLinkedQueue. Producers fill it
 * with putQueueItemRequest and consumers drain it with getQueueItemRequest. The same queue object
 * is the monitor for waitService and notifyService, so callers first lock it through
 * getQueueItemRequestQueue.
 */
package com.telvetia.pushserver.core.queue;

import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.AbstractRequestQueue;
import com.telvetia.platform.queue.RequestQueue;
import com.telvetia.platform.queue.bean.QueueItem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PushKeyBroadcastQueue extends AbstractRequestQueue implements RequestQueue {
	private final Queue<QueueItem>  pushKeyBroadcastQueue= new ConcurrentLinkedQueue<QueueItem>();
	private static PushKeyBroadcastQueue queue = null;

	private PushKeyBroadcastQueue(int acceptableQueueSize) {
		super(acceptableQueueSize);
	}

	/**
	 * Object.notify, notifyAll and wait need the calling thread to hold the monitor of this queue
	 * object, or they throw IllegalMonitorStateException.
	 */
	public void notifyService() {
		pushKeyBroadcastQueue.notify();
	}

	public void notifyAllService() {
		pushKeyBroadcastQueue.notifyAll();
	}

	public void waitService() throws InterruptedException {
		pushKeyBroadcastQueue.wait();
	}

	public long getNumberOfServiceProcessed() {
		return super.getQueueItemServiced();
	}

	public void reset() {
		super.reset();
	}

	public boolean checkQueueSize() {
		return super.checkQueueSize(getRemainQueueSize());
	}

	/**
	 * poll returns null instead of throwing when the queue is empty; any exception it does raise
	 * is wrapped as a PlatformException with code 21002 or 21001.
	 */
	public QueueItem getQueueItemRequest() throws PlatformException {
		try {
			return pushKeyBroadcastQueue.poll();
		} catch (IndexOutOfBoundsException ex) {
			throw PlatformException.createException(
					ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21002, ex);
		} catch (Exception e) {
			throw PlatformException.createException(
					ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21001, e);
		}
	}

	public Queue<QueueItem> getQueueItemRequestQueue() throws PlatformException {
		return pushKeyBroadcastQueue;
	}

	public void putQueueItemRequest(QueueItem message) throws PlatformException {
		try {
			pushKeyBroadcastQueue.add(message);
		} catch (Exception e) {
			throw PlatformException.createException(
					ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21000, e);
		}
	}

	public int getRemainQueueSize() {
		return pushKeyBroadcastQueue.size();
	}

	/**
	 * Synchronized lazy singleton: only the first call's acceptableQueueSize reaches the
	 * superclass, so getInstance(100) followed by getInstance(500) returns the same queue built
	 * with 100.
	 */
	public static synchronized PushKeyBroadcastQueue getInstance(
			int acceptableQueueSize) {
		if (queue == null) {
			queue = new PushKeyBroadcastQueue(acceptableQueueSize);
		}

		return queue;
	}
}
