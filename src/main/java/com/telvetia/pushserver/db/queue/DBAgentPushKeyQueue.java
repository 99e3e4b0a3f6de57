/*
 * Holds push-key items in one process-wide, lock-free FIFO until a consumer drains them for the
 * database. Producers call putQueueItemRequest, and consumers take one item or a batch with
 * getQueueItemRequest or getQueueItemsRequest. The wait and notify methods let threads coordinate
 * on the queue object itself. The single instance comes from getInstance, and size checks and
 * serviced counts are delegated to the superclass.
 */
package com.telvetia.pushserver.db.queue;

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

public class DBAgentPushKeyQueue extends AbstractRequestQueue implements RequestQueue, SchedulerQueue {

  // query queue
  private final Queue<QueueItem> DBAgentPushKeyQueue = new ConcurrentLinkedQueue<QueueItem>();

  // singleton class instance
  private static DBAgentPushKeyQueue queue;

  /**
   * private construct.
   * 
   * @param acceptableQueueSize
   */
  private DBAgentPushKeyQueue(int acceptableQueueSize) {
    super(acceptableQueueSize);
  }

  /**
   * Object.notify needs the caller to hold this queue's monitor, for example by synchronizing on
   * the object returned by getQueueItemRequestQueue; otherwise it throws
   * IllegalMonitorStateException.
   */
  public void notifyService() {
    DBAgentPushKeyQueue.notify();
  }

  public void notifyAllService() {
    DBAgentPushKeyQueue.notifyAll();
  }

  /**
   * Same monitor rule as notifyService: the caller must hold the queue's lock, which wait releases
   * until the thread is notified or interrupted.
   */
  public void waitService() throws InterruptedException {
    DBAgentPushKeyQueue.wait();
  }


  public long getNumberOfServiceProcessed() {
    return super.getQueueItemServiced();
  }

  @Override
  public void reset() {
    super.reset();
  }

  public boolean checkQueueSize() {
    return super.checkQueueSize(getRemainQueueSize());
  }

  public QueueItem getQueueItemRequest() throws PlatformException {
    try {

      // poll returns null instead of throwing when the queue is empty, so callers must handle
      // null.
      return DBAgentPushKeyQueue.poll();
    } catch (IndexOutOfBoundsException e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM,
          (short) 21002, e);
    } catch (Exception e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM,
          (short) 21001, e);
    }

  }

  @Override
  public PushKeyItem[] getQueueItemsRequest(int NumberOfQueueItemNeeded) throws PlatformException {
    try {
      List<PushKeyItem> queueList = new ArrayList<PushKeyItem>();

      QueueItem item;
      // Stops early once the queue empties: asking for 10 with 3 queued returns a 3-element array,
      // and a count of zero or less returns an empty array.
      for (int i = 0; i < NumberOfQueueItemNeeded; i++) {
        item = DBAgentPushKeyQueue.poll();
        if (item == null) {
          break;
        }
        // An item that is not a PushKeyItem raises ClassCastException, which the generic catch
        // reports as code 21001.
        queueList.add((PushKeyItem) item);
      }

      return queueList.toArray(new PushKeyItem[queueList.size()]);
    } catch (IndexOutOfBoundsException e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM,
          (short) 21002, e);
    } catch (Exception e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM,
          (short) 21001, e);
    }

  }

  public Queue<QueueItem> getQueueItemRequestQueue() throws PlatformException {
    return DBAgentPushKeyQueue;
  }

  public void putQueueItemRequest(QueueItem message) throws PlatformException {
    try {

      // ConcurrentLinkedQueue is unbounded, so add never rejects an item for capacity; a null item
      // throws NullPointerException, wrapped as code 21000.
      DBAgentPushKeyQueue.add(message);

    } catch (Exception e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM,
          (short) 21000, e);
    }
  }

  /**
   * return size of queue,
   */
  @Override
  public int getRemainQueueSize() {
    // size walks the whole linked queue, so its cost grows with the number of queued items.
    return DBAgentPushKeyQueue.size();
  }

  /**
   * The argument matters only on the first call; later calls return the existing instance whatever
   * size they pass.
   */
  public static synchronized DBAgentPushKeyQueue getInstance(int acceptableQueueSize) {
    if (queue == null)
      queue = new DBAgentPushKeyQueue(acceptableQueueSize);
    return queue;
  }

}
