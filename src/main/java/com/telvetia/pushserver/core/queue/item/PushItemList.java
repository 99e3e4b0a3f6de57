/*
 * Bundles a list of PushItem DTOs into one QueueItem so that a batch moves through a queue
 * together; the list is held by reference and is null until it is set.
 */
package com.telvetia.pushserver.core.queue.item;

import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.dto.PushItem;

import java.util.List;

public class PushItemList implements QueueItem {
	private List<PushItem> itemList;

	public PushItemList(List<PushItem> itemList) {
		this.itemList = itemList;
	}

	public PushItemList() {

	}

	public List<PushItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<PushItem> itemList) {
		this.itemList = itemList;
	}
}
