// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): the queue of device keep-alives.
package com.telvetia.mwas.tas.queue;

import com.telvetia.mwas.tas.queue.item.KeepAliveItem;
import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.AbstractRequestQueue;
import com.telvetia.platform.queue.RequestQueue;
import com.telvetia.platform.queue.SchedulerQueue;
import com.telvetia.platform.queue.bean.QueueItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton queue of KeepAliveItem entries, kept in a ConcurrentLinkedQueue that is also the
 * wait/notify monitor.
 */
public class KeepAliveQueue extends AbstractRequestQueue implements RequestQueue, SchedulerQueue {

	private final Queue<QueueItem> keepAliveQueue = new ConcurrentLinkedQueue<QueueItem>();

	private static KeepAliveQueue queue;

	private KeepAliveQueue(int acceptableQueueSize) {
		super(acceptableQueueSize);
	}

	/**
	 * The caller must hold the monitor of the inner queue.
	 */
	public void notifyService() {
		keepAliveQueue.notify();
	}

	public void waitService() throws InterruptedException {
		keepAliveQueue.wait();
	}

	@Override
	public KeepAliveItem[] getQueueItemsRequest(int numberOfQueueItemNeeded) throws PlatformException {
		try {
			List<KeepAliveItem> queueList = new ArrayList<KeepAliveItem>();
			QueueItem item;
			for (int i = 0; i < numberOfQueueItemNeeded && (item = keepAliveQueue.poll()) != null; i++) {
				queueList.add((KeepAliveItem) item);
			}
			return queueList.toArray(new KeepAliveItem[queueList.size()]);
		} catch (Exception e) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21001, e);
		}
	}

	public Queue<QueueItem> getQueueItemRequestQueue() {
		return keepAliveQueue;
	}

	public void putQueueItemRequest(QueueItem item) throws PlatformException {
		try {
			keepAliveQueue.add(item);
		} catch (Exception e) {
			throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21000, e);
		}
	}

	@Override
	public int getRemainQueueSize() {
		return keepAliveQueue.size();
	}

	/**
	 * The size argument is used only on the first call.
	 */
	public static synchronized KeepAliveQueue getInstance(int acceptableQueueSize) {
		if (queue == null)
			queue = new KeepAliveQueue(acceptableQueueSize);
		return queue;
	}
}
