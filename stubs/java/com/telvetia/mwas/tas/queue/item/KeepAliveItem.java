// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): one device keep-alive.
package com.telvetia.mwas.tas.queue.item;

import com.telvetia.platform.queue.bean.QueueItem;

/**
 * Push key and device uuid of a device that sent a keep-alive.
 */
public class KeepAliveItem implements QueueItem {
	private final String pushKey;
	private final String uuid;

	public KeepAliveItem(String pushKey, String uuid) {
		this.pushKey = pushKey;
		this.uuid = uuid;
	}

	public String getPushKey() {
		return pushKey;
	}

	public String getUuid() {
		return uuid;
	}
}
