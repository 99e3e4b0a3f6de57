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

/**
 * <pre>
 *  Admin, 일반 푸시 메시지를 DB에 등록하기 전 데이터를 저장하는 Queue.
 *
 * </pre>
 *
 */
public class DBAgentMessageQueue extends AbstractRequestQueue implements RequestQueue, SchedulerQueue {
  // query queue
  private final Queue<QueueItem> DBAgentMessageQueue = new ConcurrentLinkedQueue<>();

  // singleton class instance
  private static DBAgentMessageQueue queue;

  /**
   * Constructor
   *
   * @param acceptableQueueSize Acceptable Queue size.
   */
  private DBAgentMessageQueue(int acceptableQueueSize) {
    // The size limit is kept by the base class. Adding an item here does not check it.
    super(acceptableQueueSize);
  }

  /**
   * notify, notifyAll and wait need the caller to hold the monitor of the inner queue, reachable
   * through getQueueItemRequestQueue. Otherwise they throw IllegalMonitorStateException.
   */
  public void notifyService() {
    DBAgentMessageQueue.notify();
  }

  public void notifyAllService() {
    DBAgentMessageQueue.notifyAll();
  }

  public void waitService() throws InterruptedException {
    DBAgentMessageQueue.wait();
  }

  public long getNumberOfServiceProcessed() {
    return super.getQueueItemServiced();
  }

  @Override
  public void reset() {
    super.reset();
  }

  /**
   * Passes the current item count to the base-class check.
   */
  public boolean checkQueueSize() {
    return super.checkQueueSize(getRemainQueueSize());
  }

  /**
   * Queueu에 포함된 MesssageItem을 1개 반환한다. Queue에서 Read한 데이터는 삭제 된다.
   *
   * @return MessageItem
   * @throws PlatformException Queue 처리 중 Exception 발생
   */
  public QueueItem getQueueItemRequest() throws PlatformException {
    try {
      // Returns null when the queue is empty rather than throwing.
      return DBAgentMessageQueue.poll();
    } catch (IndexOutOfBoundsException e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21002, e);
    } catch (Exception e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21001, e);
    }
  }

  /**
   * Queueu에 포함된 MesssageItem을 요청한 개수 만큼 반환한다. Queue에서 Read한 데이터는 삭제 된다.
   *
   * @param NumberOfQueueItemNeeded 가져올 최대 Item 개수
   * @return MessageItem Array
   * @throws PlatformException Queue 처리 중 Exception 발생
   */
  @Override
  public MessageItem[] getQueueItemsRequest(int NumberOfQueueItemNeeded) throws PlatformException {
    // Returns at most the requested count, fewer when the queue runs out. A zero or negative count
    // or an empty queue gives an empty array, never null. An item that is not a MessageItem fails
    // the cast and is reported as 21001, and items polled before it are already gone from the
    // queue.
    try {
      List<MessageItem> queueList = new ArrayList<>();

      QueueItem item;
      for (int i = 0; i < NumberOfQueueItemNeeded; i++) {
        item = DBAgentMessageQueue.poll();
        if (item == null) {
          break;
        }
        queueList.add((MessageItem) item);
      }
      return queueList.toArray(new MessageItem[queueList.size()]);
    } catch (IndexOutOfBoundsException e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21002, e);
    } catch (Exception e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21001, e);
    }
  }

  /**
   * Returns the live queue, so changes made through it affect this queue.
   */
  public Queue<QueueItem> getQueueItemRequestQueue() throws PlatformException {
    return DBAgentMessageQueue;
  }

  /**
   * Queue에 MessageItem 추가한다.
   *
   * @param message QueueItem
   * @throws PlatformException Queue 처리 중 Exception 발생
   */
  public void putQueueItemRequest(QueueItem message) throws PlatformException {
    try {
      // ConcurrentLinkedQueue is unbounded and rejects null, so a null message is reported as
      // 21000.
      DBAgentMessageQueue.add(message);
    } catch (Exception e) {
      throw PlatformException.createException(ErrorCode.TION_COMMON_ERROR.QUEUEITEM, (short) 21000, e);
    }
  }

  /**
   * Queue 의 남은 사이즈를 반환.
   *
   * @return Queue에 포함된 MessageItem 남은 개수
   */
  @Override
  public int getRemainQueueSize() {
    // Counts queued items, not free capacity. size() walks the whole ConcurrentLinkedQueue.
    return DBAgentMessageQueue.size();
  }

  /**
   * The size argument is used only on the first call. Later calls return the existing instance
   * unchanged.
   */
  public static synchronized DBAgentMessageQueue getInstance(int acceptableQueueSize) {
    if (queue == null) {
      queue = new DBAgentMessageQueue(acceptableQueueSize);
    }
    return queue;
  }

}
