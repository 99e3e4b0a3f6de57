// Stand-in for the maker's platform library (com.telvetia.platform): base of the request queues.
package com.telvetia.platform.queue;

/**
 * Keeps the size limit and the serviced-item counter of a request queue. The queue itself lives
 * in the subclass.
 */
public abstract class AbstractRequestQueue {
	private final int acceptableQueueSize;

	private long queueItemServiced;

	protected AbstractRequestQueue(int acceptableQueueSize) {
		this.acceptableQueueSize = acceptableQueueSize;
	}

	public int getAcceptableQueueSize() {
		return acceptableQueueSize;
	}

	public long getQueueItemServiced() {
		return queueItemServiced;
	}

	public void reset() {
		queueItemServiced = 0;
	}

	/**
	 * @return true while currentSize does not exceed the acceptable size
	 */
	public boolean checkQueueSize(int currentSize) {
		return currentSize <= acceptableQueueSize;
	}
}
