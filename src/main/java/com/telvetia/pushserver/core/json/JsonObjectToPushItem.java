/*
 * Converts parsed JSON into flat PushItem objects through handlePushItem. It reads the item fields
 * and the device-level keys from the same object, with no nested messages array as in the
 * NPushItem conversion. The array variant appends one new PushItem per element to the caller's
 * list.
 */
package com.telvetia.pushserver.core.json;

import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.message.Item;

import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class JsonObjectToPushItem implements Publish {

    @Override
    public <T> void publish(JSONArray list, List<T> itemList) {
        JSONObject jobject;

        for (Object o : list) {
            jobject = (JSONObject)o;
            PushItem item = new PushItem();
            handlePushItem(jobject, item);
            itemList.add((T)item);
        }
    }

    @Override
    public void publish(JSONObject object, Item item) {
        // The caller must pass a PushItem; any other Item subtype throws ClassCastException.
        PushItem pitem = (PushItem)item;

        handlePushItem(object, pitem);
    }

    @Override
    public Item publish(JSONObject o) {
        PushItem item = new PushItem();

        handlePushItem(o, item);

        return item;
    }

    private void handlePushItem(JSONObject jobject, PushItem item) {
        // A missing key becomes the text "null" through String.valueOf, not a null reference, so
        // later checks must compare against that text.
        item.setPushGroupKey(String.valueOf(jobject.get("pushGroupKey")));
        item.setPushReceiver(String.valueOf(jobject.get("pushReceiver")));
        item.setMessageUuid(String.valueOf(jobject.get("messageUuid")));
        item.setDeviceMessageUuid(String.valueOf(jobject.get("deviceMessageUuid")));
        // messageType alone is parsed after StringUtils.defaultIfEmpty with "0" as the fallback.
        item.setMessageType(Integer.valueOf(StringUtils.defaultIfEmpty(jobject.get("messageType"), "0")));
        item.setPpcPushKey(String.valueOf(jobject.get("ppcPushKey")));
        item.setGcmPushKey(String.valueOf(jobject.get("gcmPushKey")));
        item.setApnsPushKey(String.valueOf(jobject.get("apnsPushKey")));
        item.setToPpc(String.valueOf(jobject.get("toPpc")));
        item.setToGcm(String.valueOf(jobject.get("toGcm")));
        item.setToApns(String.valueOf(jobject.get("toApns")));
        item.setPayload(String.valueOf(jobject.get("payload")));
        item.setAllowedApnsPayloadKey(String.valueOf(jobject.get("allowedApnsPayloadKey")));
        item.setAllowedGcmPayloadKey(String.valueOf(jobject.get("allowedGcmPayloadKey")));
        // Statuses are always reset to READY; incoming status fields are ignored.
        item.setPpcPushStatus(PushStatus.READY.getCode());
        item.setApnsPushStatus(PushStatus.READY.getCode());
        item.setGcmPushStatus(PushStatus.READY.getCode());
        item.setPpcApplicationName(String.valueOf(jobject.get("ppcApplicationName")));
        item.setPpcApplicationPackageName(String.valueOf(jobject.get("ppcApplicationPackageName")));
        item.setPpcBroadcastAction(String.valueOf(jobject.get("ppcBroadcastAction")));
        // ppcMode has no fallback: an absent or non-numeric value makes Integer.valueOf throw
        // NumberFormatException, so the item is left partly filled.
        item.setPpcMode(Integer.valueOf(String.valueOf(jobject.get("ppcMode"))));
    }
}
