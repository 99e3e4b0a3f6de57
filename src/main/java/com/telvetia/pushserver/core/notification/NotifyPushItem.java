package com.telvetia.pushserver.core.notification;

import com.telvetia.pushserver.core.constant.MsgType;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.message.MessageID;

/**
 * Wraps a queued push item with its queue time and send count for the wake-up timer.
 */
public class NotifyPushItem {

    private PushItem item;
    private long createTime;
    private int retryCnt;
    private boolean immediate;

    /**
     * <PRE>
     * 1. Description : constructor
     * </PRE>
     * @param item
     * @param immediate
     */
    public NotifyPushItem(PushItem item, boolean immediate) {
        this.item = item;
        // This is the base time from which the timer task measures every send delay.
        this.createTime = System.currentTimeMillis();
        this.retryCnt = 0;
        this.immediate = immediate;
    }

    /**
     * <PRE>
     * 1. Description : Make notification push item
     * </PRE>
     * @param gcmPushKey
     * @param payload
     * @return
     */
    public PushItem makeNotifyPushItem(String gcmPushKey, String payload) {
        PushItem notifyItem = new PushItem();

        /* notification 메세지이므로 messageuuid 는 새롭게 채번(notifyItem.setMessageUuid) */
        notifyItem.setMessageUuid(MessageID.generate(item.getPushReceiver()));
        /* notification 메시지이므로 디바이스전송메세지아이디는 새롭게 정의됨
         * 원본 메세지의 messageuuid 와 0으로 생성  */
        notifyItem.setDeviceMessageUuid(MessageID.generate(item.getMessageUuid(),0));
        notifyItem.setSystemId(item.getSystemId());
        notifyItem.setPushReceiver(item.getPushReceiver());
        notifyItem.setPushGroupKey(item.getPushGroupKey());
        notifyItem.setPpcPushKey(item.getPpcPushKey());
        // The wake-up copy is delivered through GCM only, with PPC and APNs turned off.
        notifyItem.setGcmPushKey(gcmPushKey);
        notifyItem.setToGcm("Y");
        notifyItem.setToPpc("N");
        notifyItem.setToApns("N");
        notifyItem.setAllowedApnsPayloadKey("*");
        notifyItem.setAllowedGcmPayloadKey("*");
        /* 상태값을 Ready 로 설정 */
        notifyItem.setGcmPushStatus(PushStatus.READY.getCode());
        notifyItem.setMessageType(MsgType.WAKEUP.getCode());
        notifyItem.setPpcApplicationName(item.getPpcApplicationName());
        notifyItem.setPpcApplicationPackageName(item.getPpcApplicationPackageName());
        notifyItem.setPpcMode(1);
        notifyItem.setPayload(payload);
        return notifyItem;
    }

    /**
     * <PRE>
     * 1. Description : getter
     * </PRE>
     * @return
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * <PRE>
     * 1. Description : getter
     * </PRE>
     * @return
     */
    public PushItem getPushItem() {
        return item;
    }

    /**
     * <PRE>
     * 1. Description : getter
     * </PRE>
     * @return
     */
    public int getRetryCnt() {
        return retryCnt;
    }

    /**
     * <PRE>
     * 1. Description : initialization
     * </PRE>
     */
    public void initRetryCnt() {
        // Resets the count but keeps createTime, so the delays still count from the original queue
        // time.
        retryCnt = 0;
    }

    /**
     * <PRE>
     * 1. Description : getter
     * </PRE>
     * @return
     */
    public boolean isImmediate() {
        return immediate;
    }

    /**
     * <PRE>
     * 1. Description : incrementation
     * </PRE>
     * @return
     */
    public boolean addRetryCnt() {
        // Returns false once retryCnt has reached 2, and the caller then drops the entry. The
        // count goes 0, 1, 2, so an entry is sent at most three times.
        if (retryCnt > 1)
            return false;
        ++retryCnt;

        return true;
    }
}
