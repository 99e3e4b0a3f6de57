/*
 * Wraps a list of NPushItem so that a whole batch can pass through a request queue as a single
 * QueueItem. The list is kept by reference and stays null after the no-argument constructor until
 * setItemList runs.
 */
package com.telvetia.pushserver.core.queue.item;

import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.message.NPushItem;

import java.util.List;

public class NPushItemList implements QueueItem {
	private List<NPushItem> itemList;

	public NPushItemList(List<NPushItem> itemList) {
		this.itemList = itemList;
	}

	public NPushItemList() {

	}

	public List<NPushItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<NPushItem> itemList) {
		this.itemList = itemList;
	}
}
