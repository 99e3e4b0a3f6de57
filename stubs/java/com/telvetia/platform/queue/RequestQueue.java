// Stand-in for the maker's platform library (com.telvetia.platform): request queue contract.
package com.telvetia.platform.queue;

public interface RequestQueue {

	/**
	 * @return number of items waiting in the queue
	 */
	int getRemainQueueSize();
}
