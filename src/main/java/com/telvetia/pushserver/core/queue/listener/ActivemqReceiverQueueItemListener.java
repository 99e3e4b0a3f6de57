/*
 * Runs a consumer loop on the ActiveMQ receiver queue taken from PushServerContext. It locks the
 * queue and polls one item if any is present; otherwise it sets isWaited and blocks in waitService
 * until notified. Items are handled outside the lock, so producers can keep adding while one is
 * processed. The loop ends only after setActive(false) and the next check of active.
 */
package com.telvetia.pushserver.core.queue.listener;

import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.platform.queue.listener.QueueItemListener;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.queue.ActivemqReceiverQueue;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivemqReceiverQueueItemListener implements QueueItemListener {
    private ActivemqReceiverQueue queue;
    /**
     * Reported by getWait; true only while the thread is parked inside waitService.
     */
    private boolean isWaited = false;
    private boolean active = true;

    private static final Logger errLogger = LoggerFactory.getLogger("ERROR");
    private static final Logger initlogger = LoggerFactory.getLogger("system");

    @Resource
    private PushCache cache;

    public ActivemqReceiverQueueItemListener(PushServerContext context) {
        this.queue = context.getActivemqReceiverQueue();
    }

    public void run() {
        if (initlogger.isInfoEnabled()) {
            initlogger.info("activemqReceiverQueueItemListener is started");
        }
        QueueItem item = null;
        while (active) {
            try {
                synchronized (queue.getQueueItemRequestQueue()) {
                    if (queue.getRemainQueueSize() > 0) {
                        item = queue.getQueueItemRequest();
                    } else {
                        item = null;
                        isWaited = true;
                        // wait releases the queue lock while blocked, so producers can take the
                        // lock, add an item and notify; after waking, the loop rechecks the size
                        // instead of assuming an item is there.
                        queue.waitService();
                        isWaited = false;
                    }
                }
                if (item != null) {
                    handle(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                errLogger.error(e.getMessage());
            }
        }
        if (initlogger.isInfoEnabled()) {
            initlogger.info("activemqReceiverQueueItemListener[" + Thread.currentThread().getName() + "] is died");
        }
    }

    /**
     * active is read only at the top of the loop, so a thread blocked in waitService keeps waiting
     * until some thread notifies the queue.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (initlogger.isInfoEnabled()) {
            initlogger.info("activemqReceiverQueueItemListener[" + Thread.currentThread().getName() + "] is set to" + active);
            initlogger.info("activemqReceiverQueueItemListener[" + Thread.currentThread().getName() + "] is died gracefully");
        }
    }

    public boolean getActive() {
        return active;
    }

    public boolean getWait() {
        return isWaited;
    }

    // Items are taken off the queue but not processed.
    private void handle(QueueItem item) {
    }
}
