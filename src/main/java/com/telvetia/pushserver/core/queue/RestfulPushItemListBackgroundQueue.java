/*
 * Buffers background work items for RESTful push lists in one shared ConcurrentLinkedQueue. The
 * queue object itself is the wait/notify monitor between threads, so consumers can block in
 * waitService until another thread notifies it. checkQueueSize passes the live element count to
 * the inherited limit check.
 */
package com.telvetia.pushserver.core.queue;

import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.AbstractRequestQueue;
import com.telvetia.platform.queue.RequestQueue;
import com.telvetia.platform.queue.bean.QueueItem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RestfulPushItemListBackgroundQueue extends AbstractRequestQueue implements RequestQueue {
	private final Queue<QueueItem>  pushItemBackgroundRequestQueue= new ConcurrentLinkedQueue<QueueItem>();
	private static RestfulPushItemListBackgroundQueue queue = null;

	private RestfulPushItemListBackgroundQueue(int acceptableQueueSize) {
		super(acceptableQueueSize);
	}

	public void notifyService() {
		pushItemBackgroundRequestQueue.notify();
	}

	public void notifyAllService() {
		pushItemBackgroundRequestQueue.notifyAll();
	}

	/**
	 * Releases the monitor and blocks until another thread calls notifyService or
	 * notifyAllService; the caller must already hold the lock on the queue returned by
	 * getQueueItemRequestQueue.
	 */
	public void waitService() throws InterruptedException {
		pushItemBackgroundRequestQueue.wait();
	}

	public long getNumberOfServiceProcessed() {
		return super.getQueueItemServiced();
	}

	public void reset() {
		super.reset();
	}

	/**
	 * size() on a ConcurrentLinkedQueue walks the whole list, so this check costs time in
	 * proportion to the number of queued items.
	 */
	public boolean checkQueueSize() {
		return super.checkQueueSize(getRemainQueueSize());
	}

	public QueueItem getQueueItemRequest() throws PlatformException {
		try {
			return pushItemBackgroundRequestQueue.poll();
		} catch (IndexOutOfBoundsException ex) {
			throw PlatformException.createException(
					ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21002, ex);
		} catch (Exception e) {
			throw PlatformException.createException(
					ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21001, e);
		}
	}

	public Queue<QueueItem> getQueueItemRequestQueue() throws PlatformException {
		return pushItemBackgroundRequestQueue;
	}

	/**
	 * ConcurrentLinkedQueue rejects null elements, so a null message surfaces here as a
	 * PlatformException with code 21000.
	 */
	public void putQueueItemRequest(QueueItem message) throws PlatformException {
		try {
			pushItemBackgroundRequestQueue.add(message);
		} catch (Exception e) {
			throw PlatformException.createException(
					ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21000, e);
		}
	}

	public int getRemainQueueSize() {
		return pushItemBackgroundRequestQueue.size();
	}

	public static synchronized RestfulPushItemListBackgroundQueue getInstance(
			int acceptableQueueSize) {
		if (queue == null) {
			queue = new RestfulPushItemListBackgroundQueue(acceptableQueueSize);
		}

		return queue;
	}
}
