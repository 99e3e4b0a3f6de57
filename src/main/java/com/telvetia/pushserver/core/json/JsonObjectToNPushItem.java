/*
 * Converts parsed JSON into NPushItem objects. Each publish variant passes a JSONObject to
 * handleNPushItem, which copies the top-level fields onto the item. It then turns every entry of
 * the object's messages array into a SingleMessage and attaches them through addDeviceMessages.
 * The array variant builds one NPushItem per element and appends it to the caller's list.
 */
package com.telvetia.pushserver.core.json;

import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.message.Item;
import com.telvetia.pushserver.core.message.NPushItem;
import com.telvetia.pushserver.core.message.SingleMessage;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class JsonObjectToNPushItem implements Publish {

    @Override
    public <T> void publish(JSONArray list, List<T> itemList) {
        JSONObject jobject;

        for (Object o : list) {
            jobject = (JSONObject)o;
            NPushItem nItem = new NPushItem();
            handleNPushItem(jobject, nItem);
            itemList.add((T)nItem);
        }
    }

    @Override
    public void publish(JSONObject o, Item item) {
        // The caller must pass an NPushItem; any other Item subtype throws ClassCastException
        // here.
        NPushItem nItem = (NPushItem)item;

        handleNPushItem(o, nItem);
    }

    @Override
    public Item publish(JSONObject o) {
        NPushItem nItem = new NPushItem();

        handleNPushItem(o, nItem);

        return nItem;
    }

    private void handleNPushItem(JSONObject jobject, NPushItem nItem) {
        List<SingleMessage> targetList = new ArrayList<>();

        // String.valueOf turns a missing key into the text "null", so string fields then hold
        // "null" rather than null, while Long.valueOf on that text throws NumberFormatException,
        // so id is required.
        nItem.setId(Long.valueOf(String.valueOf(jobject.get("id"))));
        nItem.setPushGroupKey(String.valueOf(jobject.get("pushGroupKey")));
        nItem.setPushReceiver(String.valueOf(jobject.get("pushReceiver")));

        // Only messageType goes through StringUtils.defaultIfEmpty with "0" as the fallback before
        // parsing; the other numbers have no default.
        nItem.setMessageType(Integer.valueOf(StringUtils.defaultIfEmpty(jobject.get("messageType"), "0")));
        nItem.setMessageUuid(String.valueOf(jobject.get("messageUuid")));
        nItem.setPayload(String.valueOf(jobject.get("payload")));

        nItem.setPpcApplicationName(String.valueOf(jobject.get("ppcApplicationName")));
        nItem.setPpcApplicationPackageName(String.valueOf(jobject.get("ppcApplicationPackageName")));
        nItem.setPpcBroadcastAction(String.valueOf(jobject.get("ppcBroadcastAction")));
        // ppcMode gets no fallback, so a missing or non-numeric value throws NumberFormatException
        // here.
        nItem.setPpcMode(Integer.valueOf(String.valueOf(jobject.get("ppcMode"))));

        // messages must be a JSONArray; if the key is absent the cast yields null and the loop in
        // handleSingleMessages throws NullPointerException.
        JSONArray messages = (JSONArray)jobject.get("messages");
        handleSingleMessages(messages, targetList);

        nItem.addDeviceMessages(targetList);
    }

    private void handleSingleMessages(JSONArray messages, List<SingleMessage> targetList) {
        for (Object o : messages) {
            JSONObject jobject = (JSONObject)o;
            SingleMessage message = new SingleMessage();
            message.setDeviceMessageUuid(String.valueOf(jobject.get("deviceMessageUuid")));
            message.setPpcPushKey(String.valueOf(jobject.get("ppcPushKey")));
            message.setGcmPushKey(String.valueOf(jobject.get("gcmPushKey")));
            message.setApnsPushKey(String.valueOf(jobject.get("apnsPushKey")));
            message.setAllowedApnsPayloadKey(String.valueOf(jobject.get("allowedApnsPayloadKey")));
            message.setAllowedGcmPayloadKey(String.valueOf(jobject.get("allowedGcmPayloadKey")));
            // All three channel statuses start as READY whatever the JSON contains.
            message.setPpcPushStatus(PushStatus.READY.getCode());
            message.setApnsPushStatus(PushStatus.READY.getCode());
            message.setGcmPushStatus(PushStatus.READY.getCode());
            message.setToPpc(String.valueOf(jobject.get("toPpc")));
            message.setToGcm(String.valueOf(jobject.get("toGcm")));
            message.setToApns(String.valueOf(jobject.get("toApns")));

            targetList.add(message);
        }
    }
}
