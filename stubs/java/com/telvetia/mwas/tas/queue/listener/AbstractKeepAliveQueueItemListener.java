// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): consumer of the keep-alive queue.
package com.telvetia.mwas.tas.queue.listener;

import com.telvetia.mwas.tas.queue.KeepAliveQueue;
import com.telvetia.mwas.tas.queue.item.KeepAliveItem;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.queue.listener.QueueItemListener;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for keep-alives and hands them to handle in batches. The thread ends when interrupted.
 */
public abstract class AbstractKeepAliveQueueItemListener implements QueueItemListener {
	private static final Logger LOGGER = LoggerFactory.getLogger("tas");
	private static final int BATCH_SIZE = 1000;

	private final KeepAliveQueue queue;

	protected AbstractKeepAliveQueueItemListener(KeepAliveQueue queue) {
		this.queue = queue;
	}

	public abstract void handle(List<KeepAliveItem> list) throws PlatformException;

	@Override
	public void run() {
		while (true) {
			try {
				synchronized (queue.getQueueItemRequestQueue()) {
					if (queue.getRemainQueueSize() == 0) {
						queue.waitService();
					}
				}
				KeepAliveItem[] items = queue.getQueueItemsRequest(BATCH_SIZE);
				if (items.length > 0) {
					handle(Arrays.asList(items));
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}
}
