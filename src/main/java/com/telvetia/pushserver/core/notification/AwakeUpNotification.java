/*
 * Keeps a map of devices that should get a periodic wake-up push and, on a timer, sends each one a
 * localized "alive" payload through the GCM notification service. init builds the four JSON
 * payloads, reads interval, gap and on/off flag from the server context, then starts the timer.
 * putAll registers items and can trigger a pass at once, and each timed pass sends to entries
 * whose wait has elapsed. Entries are dropped when their key leaves the push cache or after three
 * sends. The map is shared by callers and the timer thread.
 */
package com.telvetia.pushserver.core.notification;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.LocaleUtils;
import com.telvetia.platform.utils.MessageUtils;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.constant.PushLocale;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.db.queue.PushKeyItem;
import com.telvetia.pushserver.service.GcmNotificationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * <PRE>
 * Push 서버가 Down되어 있는 상태는 단말의 socket이 비정상으로 close 되었을 수 있기 때문에,
 * Push 서버가 정상동작시 단말과 Linger하게 동작 할 수 있도록 주기적으로 Message를 발송한다.
 *
 * <PRE>
 */
@Component
public class AwakeUpNotification implements Notification {
    private static Logger LOGGER = LoggerFactory.getLogger("ppc");

    /**
     * Keyed by PPC push key, so registering the same key again replaces the entry and resets its
     * create time and retry count.
     */
    private Map<String, NotifyPushItem> pushKeymap = new ConcurrentHashMap<String, NotifyPushItem>();
    private Timer timer;

    /**
     * Timer period in milliseconds. Zero falls back to 3000 ms.
     */
    private int interval; // Interval
    /**
     * Milliseconds added to an entry's wait for each send already made.
     */
    private int timeGapForNotification; // Gap

    @Resource
    private PushCache pushCache;

    @Resource
    private ConcurrentTaskExecutor taskExecutor;

    @Resource
    private MessageUtils messageUtils;

    @Resource
    private PushServerContext context;

    private String ko_KR_WakupMessage;
    private String ja_JP_WakupMessage;
    private String zh_CN_WakupMessage;
    private String en_US_WakupMessage;

    /**
     * When false, put ignores items and startup schedules nothing.
     */
    private boolean notification;

    /**
     * Set by startup and restartup. While it is null, putAll cannot start an immediate pass.
     */
    AwakeUpNotificationTask task = null;

    /**
     * <PRE>
     * 1. Description : Configuration 에 따른 설정
     * </PRE>
     */
    public void init() {

        // The map is reused and only "message" is overwritten. Each makePayload call serializes it
        // at that moment, so every string holds messagetype "alive" plus its own locale's text.
        Map<String, String> payload = new HashMap<>();
        payload.put("messagetype", "alive");
        payload.put("message", messageUtils.getMessage(LocaleUtils.getPmsLocale("ko_KR"), "tpse.message.wakeup"));
        ko_KR_WakupMessage = makePayload(payload);

        payload.put("message", messageUtils.getMessage(LocaleUtils.getPmsLocale("ja_JP"), "tpse.message.wakeup"));
        ja_JP_WakupMessage = makePayload(payload);

        payload.put("message", messageUtils.getMessage(LocaleUtils.getPmsLocale("zh_CN"), "tpse.message.wakeup"));
        zh_CN_WakupMessage = makePayload(payload);

        payload.put("message", messageUtils.getMessage(LocaleUtils.getPmsLocale("en_US"), "tpse.message.wakeup"));
        en_US_WakupMessage = makePayload(payload);

        int noti_exec_interval = context.getValue("noti_act_interval", Integer.class);
        int noti_config_time = context.getValue("noti_config_time", Integer.class);
        String noti_act_yn = context.getValue("noti_act_yn", String.class);
        LOGGER.info("init : " + noti_exec_interval + ", " + noti_config_time + ", " + noti_act_yn);
        // The flag is matched case-insensitively, so "y" also enables. This local shadows the
        // field and reaches it through the setter.
        boolean notification = noti_act_yn.toUpperCase().equals("Y");
        this.setNotificationInterval(noti_exec_interval, noti_config_time, notification);

        // Runs after the setter, so the timer sees the interval and flag just read.
        this.startup();
    }

    private String makePayload(Map<String, String> payload) {
        return new JSONObject(payload).toString();
    }

    /**
     * <PRE>
     * 1. Description : notification 설정
     * </PRE>
     */
    @Override
    public void setNotificationInterval(int interval, int timeGapForNotification, boolean notification) {
        // The gap and flag are read live by the task and put. The interval only takes effect on
        // the next startup or restartup.
        this.interval = interval;
        this.timeGapForNotification = timeGapForNotification;
        this.notification = notification;
    }

    /**
     * <PRE>
     * 1. Description : 등록
     * </PRE>
     *
     * @param inItem
     * @param bImmediate
     */
    private void put(PushItem inItem, boolean bImmediate) {
        // When disabled, items are silently dropped rather than queued.
        if (notification) {
            LOGGER.info("AwakeUpNotification is scheduled for ["
                    + inItem.getPpcPushKey() + "]["
                    + (bImmediate ? "immediately" : "deferred") + "]");
            pushKeymap.put(inItem.getPpcPushKey(), new NotifyPushItem(inItem,
                    bImmediate));
        }
    }

    /**
     * <PRE>
     * 1. Description : 다중 등록
     * </PRE>
     *
     * @param items
     * @param bImmediate
     */
    @Override
    public void putAll(List<PushItem> items, boolean bImmediate) {
        if (notification) {
            for (PushItem item : items) {
                put(item, bImmediate);
            }
        }
        // Runs a pass synchronously on the caller's thread. If the timer thread is mid-pass, the
        // running guard makes this call return at once.
        if(bImmediate && task != null) task.run();
    }

    /**
     * <PRE>
     * 1. Description : 삭제
     * </PRE>
     *
     * @param pushKey
     */
    public void remove(String pushKey) {
        LOGGER.info("AwakeUpNotification is canceled for [" + pushKey + "]");
        // The task calls this while iterating pushKeymap.values(). The ConcurrentHashMap iterator
        // is weakly consistent, so the removal does not throw.
        pushKeymap.remove(pushKey);
    }

    /**
     * <PRE>
     * 1. Description : 다중 삭제
     * </PRE>
     *
     * @param items
     */
    public void removes(List<PushItem> items) {
        for (PushItem item : items)
            remove(item.getPpcPushKey());
    }

    /**
     * <PRE>
     * 1. Description : Notification 기능을 시작시킨다.
     * </PRE>
     */
    @Override
    public void startup() {
        // The timer == null check makes a repeated startup a no-op. Timer(false) uses a non-daemon
        // thread, which keeps the JVM alive until stop.
        if (notification && timer == null) {
            timer = new Timer(false);
            task = new AwakeUpNotificationTask();
            // Initial delay 0, so the first pass runs immediately.
            if (interval == 0)
                timer.scheduleAtFixedRate(task, 0, 3000);
            else
                timer.scheduleAtFixedRate(task, 0, interval);
        }
    }

    /**
     * <PRE>
     * 1. Description : Notification 기능을 종료시킨다.
     * </PRE>
     */
    @Override
    public void stop() {
        if (timer != null) {
            // Cancelling discards future runs but lets a running pass finish. Clearing the field
            // lets startup or restartup build a new timer. The task field is not cleared.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * <PRE>
     * 1. Description : 설정변경시 기존 자원을 종료시키고 다시 생성한다.
     * </PRE>
     */
    @Override
    public void restartup() {

        // Reschedules with the current fields. If the flag is now false, the timer stays stopped.
        this.stop();

        if (notification && timer == null) {
            timer = new Timer(false);
            task = new AwakeUpNotificationTask();
            if (interval == 0)
                timer.scheduleAtFixedRate(task, 0, 3000);
            else
                timer.scheduleAtFixedRate(task, 0, interval);
        }
    }

    /**
     * <PRE>
     * 1. Description : Execution method
     * </PRE>
     */
    class AwakeUpNotificationTask extends TimerTask {
        /**
         * Prevents a timer pass and a putAll-triggered pass from overlapping.
         */
        private boolean running = false;

        @Override
        public void run() {
            try {
                notification();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        private void notification() throws PlatformException {
            // 중복수행을 방지하기 위함
            synchronized (this) {
                if (running) {
                    return;
                } else {
                    running = true;
                }
            }

            try {
            String gcmPushKey = "";

            for (NotifyPushItem notifyPushItem : pushKeymap.values()) {
                // Deferred entries wait 5000 ms, immediate ones none. With a gap of 60000, a
                // deferred entry is sent at 5 s, 65 s and 125 s after registration, each checked
                // only at a timer tick.
                int nDelay = notifyPushItem.isImmediate() ? 0 : 5000;

                // addRetryCnt allows counts 0 and 1 to increment. At count 2 it returns false and
                // the entry is removed, which gives three sends in all.
                if (((System.currentTimeMillis() - notifyPushItem
                        .getCreateTime()) >= nDelay + (notifyPushItem
                        .getRetryCnt() * timeGapForNotification))) {

                    String pushKey = notifyPushItem.getPushItem()
                            .getPpcPushKey();
                    // A key no longer in the push cache is removed without sending.
                    PushKeyItem pushKeyItem = pushCache.getPushKeyItem(pushKey);
                    if (pushKeyItem == null) {
                        LOGGER.info("gcm noti - removed : "
                                + notifyPushItem.getPushItem().getPpcPushKey());
                        remove(notifyPushItem.getPushItem().getPpcPushKey());
                        continue;
                    }

                    String payload;
                    // Locale code 1 selects Korean, 2 English, 3 Japanese and 4 Chinese. Any other
                    // code gets the Korean payload.
                    if (pushKeyItem.getLocale() == PushLocale.ko_KR.getCode()) {
                        payload = ko_KR_WakupMessage;
                    } else if (pushKeyItem.getLocale() == PushLocale.en_US.getCode()) {
                        payload = en_US_WakupMessage;
                    } else if (pushKeyItem.getLocale() == PushLocale.ja_JP.getCode()) {
                        payload = ja_JP_WakupMessage;
                    } else if(pushKeyItem.getLocale() == PushLocale.zh_CN.getCode()){
                        payload = zh_CN_WakupMessage;
                    } else{
                        payload = ko_KR_WakupMessage;
                    }

                    // Prefers the GCM key stored on the cached item, otherwise looks it up in the
                    // cache by PPC key.
                    if (StringUtils.defaultIfEmpty(pushKeyItem.getGcmPushKey(),"").equals(""))
                    {
                        if (notifyPushItem.getPushItem() != null)
                            gcmPushKey = pushCache.getGcmPushKey(
                                    notifyPushItem
                                            .getPushItem()
                                            .getPpcPushKey());
                    }
                    else
                    {
                        gcmPushKey = pushKeyItem.getGcmPushKey();
                    }


                    // An empty key skips the send, but the retry count still advances, so the
                    // entry still expires.
                    if(!gcmPushKey.equals("")){
                        GcmNotificationService gcmService = context
                                .getApplicationContext().getBean(GcmNotificationService.class);

                        // gcmService 를 이용하여 Push 디바이스로 Message 전송
                        gcmService.setPushItem(notifyPushItem
                                .makeNotifyPushItem(gcmPushKey, payload));

                        // The send runs on the executor, so this loop does not wait for delivery.
                        taskExecutor.execute(gcmService);

                        LOGGER.info("AwakeUpNotification sent to ["
                                + notifyPushItem.getPushItem().getPpcPushKey()
                                + "]");
                    } else{
                        LOGGER.info("AwakeUpNotification is canceled, gcmPushKey is Null [" + notifyPushItem.getPushItem().getPpcPushKey() + "]");
                    }

                    // increment send counter
                    if (!notifyPushItem.addRetryCnt())
                        remove(notifyPushItem.getPushItem().getPpcPushKey());
                }
                else
                {
                    // Not yet due; it is rechecked on the next tick.
                    LOGGER.debug("AwakeUpNotification - waiting : " + notifyPushItem.getPushItem().getPpcPushKey());
                }


            }
            } finally {
                // Reset in finally, so an exception from the cache or service does not block all
                // later passes. run logs it.
                running = false;
            }
        }

    }

    @Override
    public long notificationSize() {
        // Counts all registered entries, including ones still waiting for their first send.
        return pushKeymap.size();
    }
}
