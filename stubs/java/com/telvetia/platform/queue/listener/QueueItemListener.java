// Stand-in for the maker's platform library (com.telvetia.platform): consumer thread of a queue.
package com.telvetia.platform.queue.listener;

/**
 * A Runnable that takes items off a request queue.
 */
public interface QueueItemListener extends Runnable {
}
