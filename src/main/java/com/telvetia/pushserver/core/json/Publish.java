/*
 * Contract for turning parsed JSON into Item objects: a whole array into a caller's list, one
 * object into a given item, or one object into a new item.
 */
package com.telvetia.pushserver.core.json;

import com.telvetia.pushserver.core.message.Item;

import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public interface Publish {

    <T> void publish(JSONArray list, List<T> itemList);

    void publish(JSONObject jobject, Item item);

    Item publish(JSONObject jobject);
}
