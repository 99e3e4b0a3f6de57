/*
 * Turns push items into a TasResponse made of a platform header, a header whose status is 0, and a
 * body holding one TasBean per item under "pushItemList". The two public transform overloads pick
 * the path. With summary data, each item's count is looked up by package name, written back onto
 * the PushItem and compared with a threshold to set summaryYn. Without it, every item reports
 * summaryYn "N" and summaryCnt 1. Both paths build a new platform header through
 * createPlatformHeader on each call.
 */
package com.telvetia.pushserver.core.transform;

import com.telvetia.mwas.tas.bean.TasBean;
import com.telvetia.mwas.tas.bean.platform.PlatformHeader;
import com.telvetia.mwas.tas.bean.platform.PlatformHeaderFactory;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.SummaryCnt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Push Item 객체를 Bean 형태로 변환하는 클래스
 *
 */
public class Transformer {

    public static TasResponse transform(List<PushItem> pushItemList, List<SummaryCnt> summaryCntList, Integer intSummaryCriteriaCnt, short version) {
        return transformVersion(pushItemList, summaryCntList, intSummaryCriteriaCnt);
    }

    public static TasResponse transform(List<PushItem> pushItemList, short version) {
        return transformVersion(pushItemList);
    }

    /**
     * Item beans are added in the order of pushItemList, so the output list keeps the input order;
     * an empty input yields an empty list under "pushItemList", not a missing key.
     */
    private static TasResponse transformVersion(List<PushItem> pushItemList, List<SummaryCnt> summaryCntList, Integer intSummaryCriteriaCnt) {
        Collection<TasBean> incompletedPushItemList = new ArrayList<TasBean>();

        TasBean platformHeader = createPlatformHeader();

        TasBean header = new TasBean();
        header.setValue("status", (short) 0);

        TasBean body = new TasBean();

        for (PushItem data : pushItemList) {
            TasBean tmp = new TasBean();
            tmp.setValue("deviceMessageUuid", data.getDeviceMessageUuid());
            tmp.setValue("broadcastAction", data.getPpcBroadcastAction());
            tmp.setValue("applicationPackageName", data.getPpcApplicationPackageName());
            tmp.setValue("applicationName", data.getPpcApplicationName());
            // Overwrites the count on the caller's PushItem, so the change stays visible after
            // this returns; a package with no matching entry gets 0.
            data.setSummaryCnt(getSummaryCntByPackageName(summaryCntList, data.getPpcApplicationPackageName()));
            // Unboxes the threshold, so a null intSummaryCriteriaCnt throws NullPointerException.
            // With threshold 3, a count of 5 sets "Y", while a count of 2 leaves summaryYn as the
            // item already held it.
            if (data.getSummaryCnt() >= intSummaryCriteriaCnt) {
                data.setSummaryYn("Y");
            }
            tmp.setValue("summaryYn", data.getSummaryYn());
            tmp.setValue("summaryCnt", data.getSummaryCnt());
            tmp.setValue("data", data.getPayload());

            incompletedPushItemList.add(tmp);
        }

        body.setValue("pushItemList", incompletedPushItemList);

        return new TasResponse(platformHeader, header, body);
    }

    private static TasResponse transformVersion(List<PushItem> pushItemList) {
        TasBean platformHeader = createPlatformHeader();
        TasBean header = new TasBean();
        header.setValue("status", (short) 0);
        TasBean body = new TasBean();

        Collection<TasBean> list = new ArrayList<TasBean>();

        for (PushItem pushItem : pushItemList) {
            TasBean item = new TasBean();
            item.setValue("deviceMessageUuid", pushItem.getDeviceMessageUuid());
            item.setValue("broadcastAction", pushItem.getPpcBroadcastAction());
            item.setValue("applicationPackageName", pushItem.getPpcApplicationPackageName());
            item.setValue("applicationName", pushItem.getPpcApplicationName());
            item.setValue("summaryYn", "N");
            // Fixed values stand in for the lookup here, so this path never reads summary data or
            // changes the PushItem.
            item.setValue("summaryCnt", 1);
            item.setValue("data", pushItem.getPayload());

            list.add(item);
        }

        body.setValue("pushItemList", list);

        return new TasResponse(platformHeader, header, body);
    }

    /**
     * Fills a PHV101 header with fixed values; only TRANSACTION_ID varies, taken from
     * System.nanoTime at the time of the call.
     */
    private static TasBean createPlatformHeader() {
        PlatformHeader platformHeader = PlatformHeaderFactory.getPlatformHeader("PHV101");
        platformHeader.setValue("APPLICATION_ID", "PFAP");
        platformHeader.setValue("MESSAGE_ID", "M00000001");
        platformHeader.setValue("SESSION_ID", 0L);
        platformHeader.setValue("BODY_TYPE", (short) 1);
        platformHeader.setValue("STATUS_CODE", (short) 0);
        platformHeader.setValue("TRANSACTION_ID", System.nanoTime());
        platformHeader.setValue("SERVICE_ID", 0);
        platformHeader.setValue("IMEI", "00");
        platformHeader.setValue("MSISDN", "00");

        return platformHeader;

    }

    /**
     * PackageName에 해당하는 취합건수를 리턴하는 메소드
     *
     * @param summaryCntList
     * @param packageName
     * @return
     */
    private static Integer getSummaryCntByPackageName(List<SummaryCnt> summaryCntList, String packageName) {
        // Linear scan where the first entry with an equal package name wins, so later duplicate
        // entries are ignored; a null packageName throws NullPointerException at equals.
        Iterator<SummaryCnt> itr = summaryCntList.iterator();
        while (itr.hasNext()) {
            SummaryCnt temp = itr.next();
            if (packageName.equals(temp.getPpcApplicationPackageName())) {
                return temp.getSummaryCnt();
            }
        }
        // With no match the count is 0, so a threshold of 0 or less still marks the item "Y".
        return 0;
    }

}
