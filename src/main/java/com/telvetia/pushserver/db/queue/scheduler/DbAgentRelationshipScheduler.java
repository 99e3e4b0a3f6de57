/*
 * Runs four relationship-building database updates in parallel for this server's system id, then
 * waits for them all. start() gives each of the four Callables to a shared executor and records
 * its future in list and its task id in taskMap. It then blocks on the futures in submission
 * order, dropping each id from taskMap as its task returns. Each task catches and logs its own
 * failure and still returns its id, so one failed update does not stop the others or the wait.
 */
package com.telvetia.pushserver.db.queue.scheduler;

import com.telvetia.platform.thread.LocalThreadExecutor;
import com.telvetia.platform.thread.SimpleThreadFactory;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.db.DatabaseMediator;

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

@Deprecated
public class DbAgentRelationshipScheduler {
    private static final Logger logger = LoggerFactory.getLogger("db");
    private static final Logger initlogger = LoggerFactory.getLogger("system");
    private static final Logger errLogger = LoggerFactory.getLogger("ERROR");

    /**
     * Static, so every instance of this scheduler submits to the same executor and its threads.
     */
    private static LocalThreadExecutor executor = new LocalThreadExecutor(new SimpleThreadFactory("DBRAgent"));

    /**
     * Holds the ids of tasks submitted but not yet seen to finish; key and value are the same id,
     * so the map works as a set.
     */
    private Map<String, String> taskMap = new ConcurrentHashMap<>();

    private DBAgentPushDataUpdateForPushGroupId pushDataUpdateForPushGroupId;
    private DBAgentPushDeviceUpdateForPushId pushDeviceUpdateForPushId;
    private DBAgentPushDeviceProgressUpdateForPushId pushDeviceProgressUpdateForPushId;
    private DBAgentPushDeviceSuccessUpdateForPushId pushDeviceSuccessUpdateForPushId;

    /**
     * Futures of the current run; cleared after all four are awaited so that the next start() does
     * not wait on old ones.
     */
    private List<Future<String>> list = new ArrayList<>();

    @Resource
    private PushServerContext context;

    @Resource
    private DatabaseMediator databaseMediator;

    public DbAgentRelationshipScheduler(PushServerContext context) {
        pushDataUpdateForPushGroupId = new DBAgentPushDataUpdateForPushGroupId("pushDataUpdateForPushGroupId");
        pushDeviceUpdateForPushId = new DBAgentPushDeviceUpdateForPushId("pushDeviceUpdateForPushId");
        pushDeviceProgressUpdateForPushId = new DBAgentPushDeviceProgressUpdateForPushId("pushDeviceProgressUpdateForPushId");
        pushDeviceSuccessUpdateForPushId = new DBAgentPushDeviceSuccessUpdateForPushId("pushDeviceSuccessUpdateForPushId");
    }

    public DbAgentRelationshipScheduler() {
    }

    public void start() {
        initlogger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        initlogger.debug("DbAgentRelationshipScheduler is started:");
        initlogger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        try {
            StopWatch watch = new StopWatch();
            watch.start();

            // All four tasks are submitted before any get(), so they can run at the same time;
            // waiting after each submit would run them one by one.
            Future<String> future = executor.call(pushDataUpdateForPushGroupId);
            list.add(future);
            taskMap.put(pushDataUpdateForPushGroupId.taskId, pushDataUpdateForPushGroupId.taskId);

            future = executor.call(pushDeviceUpdateForPushId);
            list.add(future);
            taskMap.put(pushDeviceUpdateForPushId.taskId, pushDeviceUpdateForPushId.taskId);

            future = executor.call(pushDeviceProgressUpdateForPushId);
            list.add(future);
            taskMap.put(pushDeviceProgressUpdateForPushId.taskId, pushDeviceProgressUpdateForPushId.taskId);

            future = executor.call(pushDeviceSuccessUpdateForPushId);
            list.add(future);
            taskMap.put(pushDeviceSuccessUpdateForPushId.taskId, pushDeviceSuccessUpdateForPushId.taskId);

            // get() blocks until that task returns, and the second get() on the same future
            // returns the stored result at once. Because the wait follows submission order, a slow
            // first task delays the logging of later tasks that already finished, but not their
            // work.
            for (Future<String> fut : list) {
                taskMap.remove(fut.get());
                logger.debug(fut.get() + " is finished");
            }
            watch.stop();

            // One start/stop pair on a fresh StopWatch, so the last-task and total times are the
            // same value, e.g. 1520:1520 for a 1.52 s run.
            initlogger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>after relationship:" + watch.getLastTaskTimeMillis() + ":" + watch.getTotalTimeMillis());
            list.clear();
        } catch (Exception e) {
            e.printStackTrace();
            errLogger.error(e.getMessage());
        }
        logger.info("DbAgentRelationshipScheduler[" + Thread.currentThread().getName() + "] is finished");
    }

    /**
     * Non-static inner classes, so each task can reach the outer databaseMediator and context
     * fields.
     */
    class DBAgentPushDataUpdateForPushGroupId implements Callable<String> {
        String taskId;

        public DBAgentPushDataUpdateForPushGroupId(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public String call() throws Exception {
            try {
                databaseMediator.makeRelationshipInData(context.getSystemId());
            } catch (Exception e) {
                errLogger.error("DBAgentPushDataUpdateForPushGroupId[" + taskId + "]", e);
            }

            // The id is returned even after a failure, so start() still removes it from taskMap
            // and logs it as finished.
            return taskId;
        }
    }

    class DBAgentPushDeviceUpdateForPushId implements Callable<String> {
        String taskId;

        public DBAgentPushDeviceUpdateForPushId(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public String call() throws Exception {
            try {
                databaseMediator.makeRelationshipInDevice(context.getSystemId());
            } catch (Exception e) {
                errLogger.error("DBAgentPushDeviceUpdateForPushId[" + taskId + "]", e);
            }
            return taskId;
        }
    }

    class DBAgentPushDeviceProgressUpdateForPushId implements Callable<String> {
        String taskId;

        public DBAgentPushDeviceProgressUpdateForPushId(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public String call() throws Exception {
            try {
                databaseMediator.makeRelationshipInProgress(context.getSystemId());
            } catch (Exception e) {
                errLogger.error("DBAgentPushDeviceProgressUpdateForPushId[" + taskId + "]", e);
            }
            return taskId;
        }
    }

    class DBAgentPushDeviceSuccessUpdateForPushId implements Callable<String> {
        String taskId;

        public DBAgentPushDeviceSuccessUpdateForPushId(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public String call() throws Exception {
            try {
                databaseMediator.makeRelationshipInSuccess(context.getSystemId());
            } catch (Exception e) {
                errLogger.error("DBAgentPushDeviceSuccessUpdateForPushId[" + taskId + "]", e);
            }
            return taskId;
        }
    }
}
