package com.telvetia.pushserver.core.notification;

import com.telvetia.pushserver.core.dto.PushItem;

import java.util.List;

/**
 * <PRE>
 * Notification Interface 로써 단말기에 Push 서버가 Shutdown 된상태에서  주기적으로 Message 를
 * Sending하여 Socket Linger 에 도움이 되도록 비정상으로 socket close 를 방지한다.
 * </PRE>
 */
public interface Notification {

    /**
     * <PRE>
     * 1. Description : put all
     * </PRE>
     * @param items
     * @param bImmediate
     */
    void putAll(List<PushItem> items, boolean bImmediate);

    /**
     * <PRE>
     * 1. Description : set intervals
     * </PRE>
     * @param timeGapForOldPullNoti
     * @param timeGapForNotification
     * @param noti
     */
    void setNotificationInterval(int timeGapForOldPullNoti,
                                 int timeGapForNotification, boolean noti);

    /**
     * <PRE>
     * 1. Description : 시작
     * </PRE>
     */
    void startup();

    /**
     * <PRE>
     * 1. Description : 종료
     * </PRE>
     */
    void stop();

    /**
     * <PRE>
     * 1. Description : 재시작
     * </PRE>
     */
    void restartup();
    
    /**
     * <PRE>
     * 1. Description : Get notification size
     * </PRE>
     * @return
     */
    long notificationSize();
}
