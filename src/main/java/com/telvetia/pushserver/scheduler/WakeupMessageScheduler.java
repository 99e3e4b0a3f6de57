/*
 * Runs one pass of wake-up message processing. It collects candidate messages from two PsDao
 * queries, immediate ones first and then those due after a period. It hands each message to
 * WakeupMessageService together with the same mapper. The retrieval interval, resend interval and
 * maximum resend count come from properties and reach the queries as parameters. An exception is
 * logged and ends the pass.
 */
package com.telvetia.pushserver.scheduler;

import com.telvetia.pushserver.core.dao.PsDao;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.scheduler.service.WakeupMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WakeupMessageScheduler {

    private static final Logger logger = LoggerFactory.getLogger("ppc");

    @Resource(name = "sqlSession")
    private SqlSession sqlSession;

    @Resource
    private WakeupMessageService wakeupService;

    /**
     * The three settings stay as strings and go into the query map unconverted.
     */
    @Value("${wakeup.message.retrival.interval}")
    private String wakeupInterval;

    @Value("${wakeup.message.resend.interval}")
    private String reSendInterval;

    @Value("${wakeup.message.resend.max.count}")
    private String reSendMaxCount;

    public void start() {
        // The nanoTime value only pairs the begin, count and stop log lines of one run.
        long time = System.nanoTime();
        try {
            // One mapper is obtained per run and shared with every service call in it.
            PsDao psDao = sqlSession.getMapper(PsDao.class);
            logger.info(">>>>> [" + time + "] Wake up Message Scheduler begin to run <<<<<");

            List<PushItem> wakeupMessageList = getWakeUpMessageList(psDao);
            logger.info("[" + time + "] Wake Up Message List count : " + wakeupMessageList.size());

            for (PushItem message : wakeupMessageList) {
                // If one message throws, the catch below skips the rest of this run's list.
                wakeupService.makeWakeupMessage(psDao, message);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            e.printStackTrace();
        } finally {
            // The stop line is logged whether or not the pass failed.
            logger.info(">>>>> [" + time + "] Wake up Message Scheduler is stopped <<<<<");
        }
    }

    private List<PushItem> getWakeUpMessageList(PsDao psDao) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("interval", wakeupInterval);
        param.put("reSendInterval", reSendInterval);
        // Both queries receive this same parameter map.
        param.put("NOTI_RE_SEND_MAX_COUNT", reSendMaxCount);

        List<PushItem> aList = new ArrayList<PushItem>();
        List<PushItem> list = psDao.getWakeupImmediateMessageList(param);
        logger.debug("Immediate wakeup message's count : " + list.size());
        // The results are appended in query order, so a message returned by both queries appears
        // twice in the combined list.
        aList.addAll(list);

        list = psDao.getWakeupMessageListAfterSeconds(param);
        logger.debug("after-some-period-wakeup-message's count : " + list.size());
        aList.addAll(list);

        return aList;
    }
}
