package com.telvetia.pushserver.db.queue.scheduler;

import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.pushkey.PushKeyType;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.db.queue.DBAgentPushKeyQueue;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains the DB agent push key queue in batches, inserting new private keys and sending every
 * other key to one batch update.
 */
public class DbAgentPushKeyScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger("db");

    private DBAgentPushKeyQueue dbAgentPushKeyQueue;

    @Resource
    private DatabaseMediator databaseMediator;

    @Resource
    private PushServerContext context;

    /**
     * start() relies on the queue bound here.
     */
    public DbAgentPushKeyScheduler(PushServerContext context) {
        dbAgentPushKeyQueue = context.getDbAgentPushKeyQueue();
    }

    public DbAgentPushKeyScheduler() {
    }

    public void start() {
        try {
            // The executing flag is cleared and the finish time recorded in finally, after the
            // queue reports empty or a failure.
            context.setPushKeySchedulerExecuting(true);

            // Re-checks the size after each batch, so items queued during a write are drained in
            // the same run.
            while (dbAgentPushKeyQueue.getRemainQueueSize() > 0) {
                // At most 1000 items are taken per request.
                QueueItem[] items = dbAgentPushKeyQueue.getQueueItemsRequest(1000);
                handlePushKey(items);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            context.setPushKeySchedulerExecuting(false);
            context.setLastPushKeySchedulerExecutedTime(System.currentTimeMillis());
        }
        LOGGER.debug("DbAgentPushKeyScheduler[" + Thread.currentThread().getName() + "] is finished");
    }

    private void handlePushKey(QueueItem[] items) {
        // Collects the keys for the single update call made after the loop. That call is made even
        // when this list is empty.
        List<PushKeyItem> updateList = new ArrayList<>();

        for (QueueItem item : items) {
            PushKeyItem keyItem = (PushKeyItem) item;
            //단말관리등록 ppc 가 아닌 경우 gcm, apns 업데이트로 간주한다.
            if(keyItem.getPushType().equals(PushKeyType.PPC) && !keyItem.isUpdate()) {
                // A failed key is logged and the batch goes on, so the other keys and the update
                // list are still written.
                try {
                    databaseMediator.insertPrivatePushKey(keyItem);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            } else {
                updateList.add(keyItem);
            }
        }

        //private push key 가 업데이트인 경우와 그외 push key(GCM, APNS)는 아래함수를 이용해서 업데이트 한다.
        databaseMediator.updateGcmApnsKey(updateList.toArray(new PushKeyItem[updateList.size()]));
    }
}
