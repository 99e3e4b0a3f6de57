/*
 * Runs one pass of APNS feedback collection. It derives receiver names from runtime configuration
 * keys. For each receiver, it fetches from the feedback service the device tokens that are no
 * longer receiving messages and records each token with insertFeedback or updateFeedback. After
 * that, it passes every nonblank related key from the device history logs to deleteFeedback. Both
 * steps use PushDao mappers from the same injected SqlSession. Each receiver, and the history
 * step, catches its own exceptions, so one failure does not stop the rest.
 */
package com.telvetia.pushserver.scheduler;

import com.telvetia.pushserver.core.config.RuntimeConfiguration;
import com.telvetia.pushserver.core.dao.PushDao;
import com.telvetia.pushserver.core.dto.DeviceHistoryLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javapns.Push;
import javapns.devices.Device;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApnsFeedbackScheduler {
    private static final Logger logger = LoggerFactory.getLogger("apns");

    @Autowired
    private RuntimeConfiguration rc;

    @Resource(name = "sqlSession")
    private SqlSession sqlSession;

    public void start() {
        // The nanoTime value only tags the begin, count and stop log lines of one run so they can
        // be matched up. It is not a clock time.
        long time = System.nanoTime();
        try {
            logger.info(">>>>> [" + time + "] APNS Feedback Scheduler begin to run <<<<<");

            List<String> pushReceiverList = getPushReceiverList();
            logger.info("[" + time + "] APNS Feedback Scheduler's pushReceiverList count : " + pushReceiverList.size());

            for (String pushReceiver : pushReceiverList) {
                feedback(pushReceiver);
            }

            // The history step runs after every receiver has been tried, including receivers whose
            // feedback failed, because feedback catches its own errors.
            feebackHandler();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            e.printStackTrace();
        } finally {
            // The stop line is logged even after a failure.
            logger.info(">>>>> [" + time + "] APNS Feedback Scheduler is stopped <<<<<");
        }
    }

    private List<String> getPushReceiverList() {
        Set<String> keys = rc.keys();
        List<String> pushReceiverList = new ArrayList<String>();

        for (String key : keys) {
            // The receiver name is the prefix before the key-store data suffix. For example,
            // "shop.apns.keyStore.data" gives "shop". Keys without the suffix are ignored.
            int index = key.indexOf(".apns.keyStore.data");
            if (index != -1) {
                pushReceiverList.add(key.substring(0, index));
            }
        }

        return pushReceiverList;
    }

    private void feedback(String pushReceiver) {
        try {
            logger.info("APNS Feedback Service try to get sqlSession");
            PushDao psDao = sqlSession.getMapper(PushDao.class);
            logger.info("APNS Feedback Service got sqlSession");

            // All three settings are read under the same receiver prefix the list was built from.
            byte[] keyStoreData = rc.getValue(pushReceiver + ".apns.keyStore.data", byte[].class);
            String keyStorePassword = rc.getValue(pushReceiver + ".apns.keyStore.password", String.class);
            // The Boolean is unboxed here, so a missing production flag throws. The catch below
            // logs that and skips this receiver.
            boolean keyStoreProduction = rc.getValue(pushReceiver + ".apns.keyStore.production", Boolean.class);
            logger.info("APNS Feedback Service got environment values for apns communication");

            logger.info("pushReceiver is : " + pushReceiver.toUpperCase());

            // The javapns feedback call uses the receiver's key store, and the production flag
            // chooses the production or sandbox feedback service.
            List<Device> deviceList = Push.feedback(keyStoreData, keyStorePassword, keyStoreProduction);
            logger.info("APNS Feedback Service got a list of devices not receiving apns messages ");

            Map<String, Object> param = new HashMap<String, Object>();
            // The receiver is stored upper-cased, so "shop" is recorded as "SHOP", and the type is
            // always APNS.
            param.put("pushReceiver", pushReceiver.toUpperCase());
            param.put("type", "APNS");

            for (Device device : deviceList) {
                logger.debug(pushReceiver + ".token : " + device.getToken());
                // The same map is reused, and each device overwrites the previous pushKey.
                param.put("pushKey", device.getToken());

                // A token that already has a feedback count is updated instead of being inserted
                // again.
                if (psDao.getFeedbackCount(param) == 0) {
                    psDao.insertFeedback(param);
                } else {
                    psDao.updateFeedback(param);
                }
            }


        } catch (Exception e) {
            // An exception here, including one raised partway through the device loop, ends work
            // for this receiver only.
            logger.error(e.getMessage(), e);
            e.printStackTrace();
        }
    }


    private void feebackHandler() {
        try {
            logger.info("APNS feebackHandler is started");
            PushDao psDao = sqlSession.getMapper(PushDao.class);
            logger.info("APNS feebackHandler got sqlSession");

            // The device history query takes no parameters.
            List<DeviceHistoryLog> deviceHistoryLogs = psDao.getDeviceHistoryLog();
            logger.info("APNS DeviceHistoryLogs size :" + deviceHistoryLogs.size());

            Map<String, Object> param = new HashMap<String, Object>();

            for (DeviceHistoryLog deviceLog : deviceHistoryLogs) {
                // Related keys that are empty after trimming are skipped, so "  " is never passed
                // to the delete.
                if (deviceLog.getRelatedKey().trim().equals("")) continue;
                logger.debug("device id : " + deviceLog.getUserDevceIdnfr() +
                        " serno : " + deviceLog.getSerno() + " pushkey : " + deviceLog.getRelatedKey().trim());
                // The trimmed key is what goes into the delete, matching the trimmed value logged
                // above. The map is reused across iterations.
                param.put("pushKey", deviceLog.getRelatedKey().trim());
                psDao.deleteFeedback(param);
            }
        } catch (Exception e) {
            // Any exception here ends the history step for this run.
            logger.error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

}
