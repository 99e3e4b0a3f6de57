/*
 * Holds the one process-wide FIFO of received QueueItems in a lock-free ConcurrentLinkedQueue, and
 * inherits capacity checks and service counters from AbstractRequestQueue. Producers add with
 * putQueueItemRequest and consumers poll with getQueueItemRequest. The wait and notify methods use
 * the inner queue as their monitor, so threads coordinate by synchronizing on the object returned
 * from getQueueItemRequestQueue.
 */
package com.telvetia.pushserver.core.queue;

import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.AbstractRequestQueue;
import com.telvetia.platform.queue.RequestQueue;
import com.telvetia.platform.queue.bean.QueueItem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActivemqReceiverQueue extends AbstractRequestQueue implements RequestQueue {

	private final Queue<QueueItem> activemqReceiverQueue = new ConcurrentLinkedQueue<QueueItem>();

	private static ActivemqReceiverQueue queue = null;

	private ActivemqReceiverQueue(int acceptableQueueSize) {
		super(acceptableQueueSize);
	}

	/**
	 * Object.notify needs the caller to hold this queue's monitor, or IllegalMonitorStateException
	 * is thrown.
	 */
	public void notifyService() {
		activemqReceiverQueue.notify();
	}

	public void notifyAllService() {
		activemqReceiverQueue.notifyAll();
	}

	public void waitService() throws InterruptedException {
		activemqReceiverQueue.wait();
	}

	public long getNumberOfServiceProcessed() {
		return super.getQueueItemServiced();
	}

	@Override
	public void reset() {
		super.reset();
	}

	/**
	 * Passes the current element count to the inherited check.
	 */
	public boolean checkQueueSize() {
		return super.checkQueueSize(getRemainQueueSize());
	}

	public QueueItem getQueueItemRequest() throws PlatformException {
		try {
			// Returns null when the queue is empty, so consumers must test for null.
			return activemqReceiverQueue.poll();
		} catch (IndexOutOfBoundsException ioobEx) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21002, ioobEx);
		} catch (Exception e) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21001, e);
		}
	}

	public Queue<QueueItem> getQueueItemRequestQueue() throws PlatformException {
		return activemqReceiverQueue;
	}

	public void putQueueItemRequest(QueueItem message) throws PlatformException {
		try {
			activemqReceiverQueue.add(message);
		} catch (Exception e) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21000, e);
		}
	}

	@Override
	public int getRemainQueueSize() {
		return activemqReceiverQueue.size();
	}

	/**
	 * Lazily creates the single instance. acceptableQueueSize applies only on the first call and
	 * later values are ignored. The static lock stops two threads from each building one.
	 */
	public static synchronized ActivemqReceiverQueue getInstance(int acceptableQueueSize) {
		if (queue == null) {
			queue = new ActivemqReceiverQueue(acceptableQueueSize);
		}
		return queue;
	}
}
