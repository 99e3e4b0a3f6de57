// Stand-in for the maker's platform library (com.telvetia.platform): queue drained in batches.
package com.telvetia.platform.queue;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.bean.QueueItem;

public interface SchedulerQueue {

	/**
	 * Removes and returns at most the given number of items; never null.
	 */
	QueueItem[] getQueueItemsRequest(int numberOfQueueItemNeeded) throws PlatformException;
}
