/*
 * Drains a database-bound message queue in rounds and writes each batch through a database
 * mediator, using a set of Callable tasks. Each round pulls a batch, has the message database
 * manager split it into named lists, and submits one reusable task per table operation to a shared
 * executor, each task taking one of those lists. The round waits on the futures twice: once before
 * the delete tasks are submitted, and once for everything. Status updates then run on the calling
 * thread. The context carries an executing flag and a last-run time, which every start call sets.
 */
package com.telvetia.pushserver.db.queue.scheduler;

import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.platform.thread.LocalThreadExecutor;
import com.telvetia.platform.thread.SimpleThreadFactory;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.message.Item;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.db.PushMessageDatabaseManager;
import com.telvetia.pushserver.db.queue.DBAgentMessageQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * @desc : DataBase 메세지큐를 참조하여 DB 작업을 하는 스케줄러 클래스
 */
public class DbAgentMessageScheduler {
	/**
	 * Taken from the context in the second constructor. start polls its remaining size to decide
	 * whether to run another round, and pulls each batch from it.
	 */
	private DBAgentMessageQueue dbAgentMessageQueue;
	private static final Logger LOGGER = LoggerFactory.getLogger("db");
	/**
	 * Static, so every instance of this scheduler submits its tasks to the same executor, whose
	 * threads come from a factory given the name "DBAgent".
	 */
	private static LocalThreadExecutor executor = new LocalThreadExecutor(new SimpleThreadFactory("DBAgent"));
	/**
	 * Holds the taskId of each task submitted in the current round as both key and value. An entry
	 * is removed once that task's future returns the id. It is a ConcurrentHashMap, so puts and
	 * removes from this thread never break its structure.
	 */
	private Map<String, String> taskMap = new ConcurrentHashMap<String, String>();

	private DBAgentMPushGroupInsert mPushGroupInsert;
	private DBAgentMPushDataInsert mPushDataInsert;
	private DBAgentMPushDeviceInsert mPushDeviceInsert;
	private DBAgentMPushDevicePpcStatus mPushDevicePpcStatusInsert;
	private DBAgentMPushDeviceGcmStatus mPushDeviceGcmStatusInsert;
	private DBAgentMPushDeviceApnsStatus mPushDeviceApnsStatusInsert;

	private DBAgentPushGroupInsert pushGroupInsert;
	private DBAgentPushDataInsert pushDataInsert;
	private DBAgentPushDeviceInsert pushDeviceInsert;
	private DBAgentPushDevicePpcStatus pushDevicePpcStatusInsert;
	private DBAgentPushDeviceGcmStatus pushDeviceGcmStatusInsert;
	private DBAgentPushDeviceApnsStatus pushDeviceApnsStatusInsert;

	private DBAgentPushDeviceSuccessPpcStatus pushDeviceSuccessPpcStatusInsert;
	private DBAgentPushDeviceSuccessGcmStatus pushDeviceSuccessGcmStatusInsert;
	private DBAgentPushDeviceSuccessApnsStatus pushDeviceSuccessApnsStatusInsert;

	// ACTIVEMQ COLUME을 DB에 저장하기위한 CALLABLE
	private DBAgentPushDevicePpcStatusForActivemq pushDevicePpcStatusInsertForActivemq;
	private DBAgentPushDeviceGcmStatusForActivemq pushDeviceGcmStatusInsertForActivemq;
	private DBAgentPushDeviceApnsStatusForActivemq pushDeviceApnsStatusInsertForActivemq;

	private DBAgentPushDeviceSuccessPpcStatusForUpdate pushDeviceSuccessPpcStatusUpdate;
	private DBAgentPushDeviceSuccessGcmStatusForUpdate pushDeviceSuccessGcmStatusUpdate;
	private DBAgentPushDeviceSuccessApnsStatusForUpdate pushDeviceSuccessApnsStatusUpdate;

	private DBAgentPushDeviceSuccessDeletePpcStatus pushDeviceSuccessPpcStatusDelete;
	private DBAgentPushDeviceSuccessDeleteGcmStatus pushDeviceSuccessGcmStatusDelete;
	private DBAgentPushDeviceSuccessDeleteApnsStatus pushDeviceSuccessApnsStatusDelete;

	private DBAgentPushHistory pushHistoryInsert;

	/**
	 * Futures of the current round, in submission order. It is cleared at the end of each round,
	 * so each round's waits cover only that round's tasks.
	 */
	private List<Future<String>> list = new ArrayList<Future<String>>();
	@Resource
	private PushMessageDatabaseManager messageDbManager;
	/**
	 * Set only by the context constructor; start reads the queue through it and writes the
	 * executing flag and last-run time.
	 */
	private PushServerContext context;

	@Resource
	private DatabaseMediator databaseMediator;

	/**
	 * Leaves the queue, context and every task unset. start reads context and dbAgentMessageQueue,
	 * so scheduling needs the context constructor.
	 */
	public DbAgentMessageScheduler() {
	}
	
	/**
	 * Builds each task once, with a fixed taskId and no items. Each round then hands it a fresh
	 * list through setItems before submitting it. The taskId strings are the keys used in taskMap,
	 * and each one differs from the others.
	 */
	public DbAgentMessageScheduler(PushServerContext context) {
		this.dbAgentMessageQueue = context.getDbAgentMessageQueue();
		this.context = context;
		
		// The null items argument is replaced on every round. A task that ran without setItems
		// would throw NullPointerException at items.size(), which its own catch would log.
		this.mPushGroupInsert = new DBAgentMPushGroupInsert("mPushGroupInsert", null);
		this.mPushDataInsert = new DBAgentMPushDataInsert("mPushDataInsert", null);
		this.mPushDeviceInsert = new DBAgentMPushDeviceInsert("mPushDeviceInsert", null);
		this.mPushDevicePpcStatusInsert = new DBAgentMPushDevicePpcStatus("mPushDevicePpcStatus", null);
		this.mPushDeviceGcmStatusInsert = new DBAgentMPushDeviceGcmStatus("mPushDeviceGcmStatus", null);
		this.mPushDeviceApnsStatusInsert = new DBAgentMPushDeviceApnsStatus("mPushDeviceApnsStatus", null);
		this.pushGroupInsert = new DBAgentPushGroupInsert("pushGroupInsert", null);
		this.pushDataInsert = new DBAgentPushDataInsert("pushDataInsert", null);
		this.pushDeviceInsert = new DBAgentPushDeviceInsert("pushDeviceInsert", null);
		this.pushDevicePpcStatusInsert = new DBAgentPushDevicePpcStatus("pushDevicePpcStatus", null);
		this.pushDeviceGcmStatusInsert = new DBAgentPushDeviceGcmStatus("pushDeviceGcmStatus", null);
		this.pushDeviceApnsStatusInsert = new DBAgentPushDeviceApnsStatus("pushDeviceApnsStatus", null);
		this.pushDeviceSuccessPpcStatusInsert = new DBAgentPushDeviceSuccessPpcStatus("pushDeviceSuccessPpcStatus", null);
		this.pushDeviceSuccessGcmStatusInsert = new DBAgentPushDeviceSuccessGcmStatus("pushDeviceSuccessGcmStatus", null);
		this.pushDeviceSuccessApnsStatusInsert = new DBAgentPushDeviceSuccessApnsStatus("pushDeviceSuccessApnsStatus", null);

		// ACTIVEMQ COLUME을 DB에 저장하기위한 CALLABLE 생성
		this.pushDevicePpcStatusInsertForActivemq = new DBAgentPushDevicePpcStatusForActivemq("pushDevicePpcStatusForActivemq", null);
		this.pushDeviceGcmStatusInsertForActivemq = new DBAgentPushDeviceGcmStatusForActivemq("pushDeviceGcmStatusForActivemq", null);
		this.pushDeviceApnsStatusInsertForActivemq = new DBAgentPushDeviceApnsStatusForActivemq("pushDeviceApnsStatusForActivemq", null);

		// The ForUpdate tasks call the same mediator insert methods as the Success insert tasks
		// built above, but on the "update" list instead of "insert".
		this.pushDeviceSuccessPpcStatusUpdate = new DBAgentPushDeviceSuccessPpcStatusForUpdate("pushDeviceSuccessPpcStatusForUpdate", null);
		this.pushDeviceSuccessGcmStatusUpdate = new DBAgentPushDeviceSuccessGcmStatusForUpdate("pushDeviceSuccessGcmStatusForUpdate", null);
		this.pushDeviceSuccessApnsStatusUpdate = new DBAgentPushDeviceSuccessApnsStatusForUpdate("pushDeviceSuccessApnsStatusForUpdate", null);

		// The delete tasks are also fed the "update" list, and are held back in start until every
		// earlier task of the round has finished.
		this.pushDeviceSuccessPpcStatusDelete = new DBAgentPushDeviceSuccessDeletePpcStatus("pushDeviceSuccessPpcStatusDelete", null);
		this.pushDeviceSuccessGcmStatusDelete = new DBAgentPushDeviceSuccessDeleteGcmStatus("pushDeviceSuccessGcmStatusDelete", null);
		this.pushDeviceSuccessApnsStatusDelete = new DBAgentPushDeviceSuccessDeleteApnsStatus("pushDeviceSuccessApnsStatusDelete", null);

		// The only task fed the "history" list; its taskId is "pushDataHistory".
		this.pushHistoryInsert = new DBAgentPushHistory("pushDataHistory", null);
	}

	/**
	 * Drains the queue in rounds. Each round fetches a batch, sorts it into lists by key, runs the
	 * insert tasks on the executor, then the delete and history tasks once those have finished,
	 * waits for every one, then applies the status updates. The loop repeats until
	 * getRemainQueueSize() reports zero.
	 */
	public void start() {
		// Any exception in a round, including one from fut.get() or from the update step, leaves
		// the loop and ends this call's draining.
		try {
			// Set before any work so others can see a run is in progress; cleared in finally, also
			// after a failure.
			context.setMessageSchedulerExecuting(true);

			// One StopWatch is reused for every step, each start paired with a stop. Spring's
			// StopWatch throws IllegalStateException if start is called while it is already
			// running, so a new timed step must keep the pairing.
			StopWatch watch = new StopWatch();
			// The size is re-read after each round, so items queued while a round runs are picked
			// up by the next one. With nothing queued, no round runs and only the flags in finally
			// are touched.
			while (dbAgentMessageQueue.getRemainQueueSize() > 0) {
				watch.start();
				// Passes 3000 to the queue's batch request; each round works only on the items
				// returned here.
				QueueItem[] items = dbAgentMessageQueue.getQueueItemsRequest(3000);
				watch.stop();
				watch.start();
				// The map keys used below are "insertMessagePushList", "insert", "update" and
				// "history". A key with no list gives null. A task fed null throws inside its
				// call, where the catch logs it, and the task still returns its taskId.
				Map<String, List<Item>> itemMap = messageDbManager.decide(items);
				watch.stop();
				watch.start();

				// mPush Message Queue Insert 로직
				Future<String> future = executor.call(mPushGroupInsert.setItems(itemMap.get("insertMessagePushList")));
				list.add(future);
				taskMap.put(mPushGroupInsert.taskId, mPushGroupInsert.taskId);
				// The same list object is handed to all six tasks of this group, which may read it
				// at the same time on different executor threads.
				future = executor.call(mPushDataInsert.setItems(itemMap.get("insertMessagePushList")));
				list.add(future);
				taskMap.put(mPushDataInsert.taskId, mPushDataInsert.taskId);
				future = executor.call(mPushDeviceInsert.setItems(itemMap.get("insertMessagePushList")));
				list.add(future);
				taskMap.put(mPushDeviceInsert.taskId, mPushDeviceInsert.taskId);
				future = executor.call(mPushDevicePpcStatusInsert.setItems(itemMap.get("insertMessagePushList")));
				list.add(future);
				taskMap.put(mPushDevicePpcStatusInsert.taskId, mPushDevicePpcStatusInsert.taskId);
				future = executor.call(mPushDeviceGcmStatusInsert.setItems(itemMap.get("insertMessagePushList")));
				list.add(future);
				taskMap.put(mPushDeviceGcmStatusInsert.taskId, mPushDeviceGcmStatusInsert.taskId);
				future = executor.call(mPushDeviceApnsStatusInsert.setItems(itemMap.get("insertMessagePushList")));
				list.add(future);
				taskMap.put(mPushDeviceApnsStatusInsert.taskId, mPushDeviceApnsStatusInsert.taskId);

				// Message Queue Insert 로직
				future = executor.call(pushGroupInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushGroupInsert.taskId, pushGroupInsert.taskId);
				future = executor.call(pushDataInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushDataInsert.taskId, pushDataInsert.taskId);
				future = executor.call(pushDeviceInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushDeviceInsert.taskId, pushDeviceInsert.taskId);
				future = executor.call(pushDevicePpcStatusInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushDevicePpcStatusInsert.taskId, pushDevicePpcStatusInsert.taskId);
				future = executor.call(pushDeviceGcmStatusInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushDeviceGcmStatusInsert.taskId, pushDeviceGcmStatusInsert.taskId);
				future = executor.call(pushDeviceApnsStatusInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushDeviceApnsStatusInsert.taskId, pushDeviceApnsStatusInsert.taskId);
				// These three use the mediator's Success insert calls, the same calls the
				// ForUpdate tasks make on the "update" list further down.
				future = executor.call(pushDeviceSuccessPpcStatusInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushDeviceSuccessPpcStatusInsert.taskId, pushDeviceSuccessPpcStatusInsert.taskId);
				future = executor.call(pushDeviceSuccessGcmStatusInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushDeviceSuccessGcmStatusInsert.taskId, pushDeviceSuccessGcmStatusInsert.taskId);
				future = executor.call(pushDeviceSuccessApnsStatusInsert.setItems(itemMap.get("insert")));
				list.add(future);
				taskMap.put(pushDeviceSuccessApnsStatusInsert.taskId, pushDeviceSuccessApnsStatusInsert.taskId);

				// ----------------------- ACTIVEMQ COLUMN -------------------------------
				future = executor.call(pushDevicePpcStatusInsertForActivemq.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDevicePpcStatusInsertForActivemq.taskId, pushDevicePpcStatusInsertForActivemq.taskId);
				future = executor.call(pushDeviceGcmStatusInsertForActivemq.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDeviceGcmStatusInsertForActivemq.taskId, pushDeviceGcmStatusInsertForActivemq.taskId);
				future = executor.call(pushDeviceApnsStatusInsertForActivemq.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDeviceApnsStatusInsertForActivemq.taskId, pushDeviceApnsStatusInsertForActivemq.taskId);

				// The Success insert calls run again here, but for the "update" items, at the same
				// time as the ForActivemq tasks above.
				future = executor.call(pushDeviceSuccessPpcStatusUpdate.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDeviceSuccessPpcStatusUpdate.taskId, pushDeviceSuccessPpcStatusUpdate.taskId);

				future = executor.call(pushDeviceSuccessGcmStatusUpdate.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDeviceSuccessGcmStatusUpdate.taskId, pushDeviceSuccessGcmStatusUpdate.taskId);

				future = executor.call(pushDeviceSuccessApnsStatusUpdate.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDeviceSuccessApnsStatusUpdate.taskId, pushDeviceSuccessApnsStatusUpdate.taskId);

				// The deletes wait for every insert submitted above, so they follow the rows that the
				// same round writes for the same items.
				for (Future<String> fut : list) {
					fut.get();
				}
				// Submitted only after the wait above, so the deletes on the "update" list start
				// after that list's Success and ForActivemq writes have finished.
				future = executor.call(pushDeviceSuccessPpcStatusDelete.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDeviceSuccessPpcStatusDelete.taskId, pushDeviceSuccessPpcStatusDelete.taskId);

				future = executor.call(pushDeviceSuccessGcmStatusDelete.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDeviceSuccessGcmStatusDelete.taskId, pushDeviceSuccessGcmStatusDelete.taskId);

				future = executor.call(pushDeviceSuccessApnsStatusDelete.setItems(itemMap.get("update")));
				list.add(future);
				taskMap.put(pushDeviceSuccessApnsStatusDelete.taskId, pushDeviceSuccessApnsStatusDelete.taskId);

				// -----------------------------------------------------------------------
				future = executor.call(pushHistoryInsert.setItems(itemMap.get("history")));
				list.add(future);
				taskMap.put(pushHistoryInsert.taskId, pushHistoryInsert.taskId);

				// 모든 작업이 끝날 때까지 대기한다.
				for (Future<String> fut : list) {
					// Removal is keyed by the value the task returns, which is always the taskId
					// it was built with. So each returned future clears its own entry, whether the
					// write succeeded or was skipped.
					taskMap.remove(fut.get());
					LOGGER.debug(fut.get() + " is finished");
				}

				// Status updates start only once every taskId registered this round is gone from
				// the map, polling every 100 milliseconds.
				while (taskMap.size() > 0) {
					Thread.sleep(100); // 0.1초
				}

				// 작업이 끝나면 IN 메모리에서 읽은 내역중 처리가 되어야 할 Update 스테이터스를 업데이트 처리한다.
				watch.stop();
				watch.start();
				// Runs on this thread after all tasks of the round have finished, and only for the
				// "update" list.
				updatePushItems(itemMap.get("update"));
				watch.stop();

				// list.clear() keeps the next round's first wait loop from going over this round's
				// futures again; the two locals are released before the next batch is pulled.
				items = null;
				itemMap = null;
				list.clear();
			}

		} catch (Exception e) {
			// A single failure ends the whole drain; an interrupt is kept for the calling thread.
			LOGGER.error(e.getMessage(), e);
			// Restores the interrupt status that the blocking get or sleep cleared, so the thread
			// that called start can still see it.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		} finally {
			// Reached after a failure too, so the flag is cleared and the time recorded either way.
			context.setMessageSchedulerExecuting(false);
			// Records the end time in milliseconds, whether the drain emptied the queue or stopped
			// on an exception.
			context.setLastMessageSchedulerExecutedTime(System.currentTimeMillis());
		}
	}

	/**
	 * @desc DB 메세지큐에서 읽은 내역중 처리가 되어야 할 Update 스테이터스를 업데이트 처리한다.
	 * @param pushItems
	 */
	private void updatePushItems(final List<Item> pushItems) {
		// An empty list skips the mediator call. A null list throws NullPointerException here, and
		// start's catch ends the drain.
		if (pushItems.size() == 0) {
			return;
		}
		// Runs synchronously on the caller's thread, unlike the table writes, which go through the
		// executor.
		databaseMediator.updatePushItems(pushItems);
	}

	/**
	 * Inner, non-static class, so call() reaches the enclosing scheduler's databaseMediator and
	 * LOGGER. Fed the "insertMessagePushList" list.
	 */
	class DBAgentMPushGroupInsert implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushGroupInsert(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		/**
		 * Returns this so start can pass the configured task straight to executor.call in one
		 * expression.
		 */
		public DBAgentMPushGroupInsert setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		/**
		 * Returns taskId on every path: after an empty list, after the write, or after a logged
		 * exception. Because of this, a failed write never fails the future, and start cannot tell
		 * it from a success.
		 */
		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushGroupWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushGroupInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insertMessagePushList" items through the mediator's message-push data insert;
	 * built and reused like the group task above.
	 */
	class DBAgentMPushDataInsert implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushDataInsert(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentMPushDataInsert setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDataWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushDataInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insertMessagePushList" items through the mediator's message-push device insert.
	 */
	class DBAgentMPushDeviceInsert implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushDeviceInsert(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentMPushDeviceInsert setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushDeviceInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insertMessagePushList" items through the mediator's message-push PPC status
	 * insert.
	 */
	class DBAgentMPushDevicePpcStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushDevicePpcStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentMPushDevicePpcStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDevicePpcStatusWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushDeviceStatus", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insertMessagePushList" items through the mediator's message-push GCM status
	 * insert.
	 */
	class DBAgentMPushDeviceGcmStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushDeviceGcmStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentMPushDeviceGcmStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceGcmStatusWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushDeviceStatus", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insertMessagePushList" items through the mediator's message-push APNS status
	 * insert.
	 */
	class DBAgentMPushDeviceApnsStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushDeviceApnsStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentMPushDeviceApnsStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceApnsStatusWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushDeviceStatus", e);
			}
			return taskId;
		}
	}

	class DBAgentMPushDeviceSuccessPpcStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushDeviceSuccessPpcStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentMPushDeviceSuccessPpcStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessPpcStatusWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushDeviceSuccessStatus", e);
			}
			return taskId;
		}
	}

	class DBAgentMPushDeviceSuccessGcmStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushDeviceSuccessGcmStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentMPushDeviceSuccessGcmStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessGcmStatusWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushDeviceSuccessStatus", e);
			}
			return taskId;
		}
	}

	class DBAgentMPushDeviceSuccessApnsStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentMPushDeviceSuccessApnsStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentMPushDeviceSuccessApnsStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessApnsStatusWithMessagePushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentMPushDeviceSuccessStatus", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insert" items through the mediator's push group insert, running alongside the
	 * eight other "insert" tasks.
	 */
	class DBAgentPushGroupInsert implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushGroupInsert(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushGroupInsert setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushGroupWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushGroupInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insert" items through the mediator's push data insert.
	 */
	class DBAgentPushDataInsert implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDataInsert(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDataInsert setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDataWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDataInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insert" items through the mediator's push device insert.
	 */
	class DBAgentPushDeviceInsert implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceInsert(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceInsert setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insert" items through the mediator's PPC status insert.
	 */
	class DBAgentPushDevicePpcStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDevicePpcStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDevicePpcStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDevicePpcStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "update" list; uses the ForActivemq variant of the PPC status insert, not the one
	 * the "insert" task above uses.
	 */
	class DBAgentPushDevicePpcStatusForActivemq implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDevicePpcStatusForActivemq(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDevicePpcStatusForActivemq setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDevicePpcStatusWithPushItemsForActivemq(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insert" items through the mediator's GCM status insert.
	 */
	class DBAgentPushDeviceGcmStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceGcmStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceGcmStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceGcmStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "update" list; uses the ForActivemq variant of the GCM status insert.
	 */
	class DBAgentPushDeviceGcmStatusForActivemq implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceGcmStatusForActivemq(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceGcmStatusForActivemq setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceGcmStatusWithPushItemsForActivemq(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Writes the "insert" items through the mediator's APNS status insert.
	 */
	class DBAgentPushDeviceApnsStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceApnsStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceApnsStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceApnsStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "update" list; uses the ForActivemq variant of the APNS status insert.
	 */
	class DBAgentPushDeviceApnsStatusForActivemq implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceApnsStatusForActivemq(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceApnsStatusForActivemq setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceApnsStatusWithPushItemsForActivemq(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "insert" list. It makes the same mediator call as
	 * DBAgentPushDeviceSuccessPpcStatusForUpdate, which gets the "update" list in the same round.
	 */
	class DBAgentPushDeviceSuccessPpcStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessPpcStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessPpcStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessPpcStatusWithPushItems(items);
			} catch (Exception e) {
				// The taskId in the log message tells this task apart from the ForUpdate task that
				// shares its mediator call.
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "insert" list; shares its mediator call with
	 * DBAgentPushDeviceSuccessGcmStatusForUpdate.
	 */
	class DBAgentPushDeviceSuccessGcmStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessGcmStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessGcmStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessGcmStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "insert" list; shares its mediator call with
	 * DBAgentPushDeviceSuccessApnsStatusForUpdate.
	 */
	class DBAgentPushDeviceSuccessApnsStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessApnsStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessApnsStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessApnsStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * Deletes the progress rows of the "update" items whose channel succeeded. It is submitted only
	 * after every insert task of the round has finished, so it follows the rows those tasks write.
	 */
	class DBAgentPushDeviceSuccessDeletePpcStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessDeletePpcStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessDeletePpcStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		/**
		 * An empty "update" list returns at once, so a round with no update items still registers
		 * and clears this taskId.
		 */
		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.deletePushDeviceSuccessPpcStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * GCM counterpart of the PPC delete task, fed the same "update" list and submitted at the same
	 * point in the round.
	 */
	class DBAgentPushDeviceSuccessDeleteGcmStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessDeleteGcmStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessDeleteGcmStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.deletePushDeviceSuccessGcmStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * APNS counterpart of the PPC delete task, fed the same "update" list and submitted at the
	 * same point in the round.
	 */
	class DBAgentPushDeviceSuccessDeleteApnsStatus implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessDeleteApnsStatus(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessDeleteApnsStatus setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.deletePushDeviceSuccessApnsStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "update" list and submitted before the first wait, so its PPC success insert has
	 * finished before the PPC delete task starts.
	 */
	class DBAgentPushDeviceSuccessPpcStatusForUpdate implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessPpcStatusForUpdate(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessPpcStatusForUpdate setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessPpcStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "update" list; its GCM success insert finishes before the GCM delete task is
	 * submitted.
	 */
	class DBAgentPushDeviceSuccessGcmStatusForUpdate implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessGcmStatusForUpdate(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessGcmStatusForUpdate setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessGcmStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "update" list; its APNS success insert finishes before the APNS delete task is
	 * submitted.
	 */
	class DBAgentPushDeviceSuccessApnsStatusForUpdate implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushDeviceSuccessApnsStatusForUpdate(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushDeviceSuccessApnsStatusForUpdate setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushDeviceSuccessApnsStatusWithPushItems(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushDeviceInsert[" + taskId + "]", e);
			}
			return taskId;
		}
	}

	/**
	 * Fed the "history" list; it is submitted last and runs at the same time as the delete tasks
	 * of the round.
	 */
	class DBAgentPushHistory implements Callable<String> {
		List<Item> items = null;
		String taskId;

		public DBAgentPushHistory(String taskId, List<Item> items) {
			this.items = items;
			this.taskId = taskId;
		}

		public DBAgentPushHistory setItems(List<Item> items) {
			this.items = items;
			return this;
		}

		/**
		 * As with the other tasks, an empty "history" list returns the taskId at once. An
		 * exception from insertPushHistory is logged and does not end the round.
		 */
		public String call() throws Exception {
			try {
				if (items.size() == 0) {
					return taskId;
				}
				databaseMediator.insertPushHistory(items);
			} catch (Exception e) {
				LOGGER.error("DBAgentPushHistory", e);
			}
			return taskId;
		}
	}
}
