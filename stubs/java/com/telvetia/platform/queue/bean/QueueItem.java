// Stand-in for the maker's platform library (com.telvetia.platform): marker of queued items.
package com.telvetia.platform.queue.bean;

/**
 * Marks an object that can be put on a platform request queue.
 */
public interface QueueItem {
}
