/*
 * onRemoval acts only on notifications that Guava reports as evictions and whose value is a
 * PushItem. It passes that item's PPC push key and device message uuid to
 * removePushItemFromPushItemBox.
 */
package com.telvetia.pushserver.listener;

import com.google.common.cache.RemovalNotification;
import com.telvetia.platform.cache.listener.TelvetiaCacheRemoveListener;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.dto.PushItem;

import javax.annotation.Resource;

/**
 * 캐시에서 자동 제거된 PushItem 을 PushItemBox 에서도 삭제
 */
public class PushCacheRemoveListener extends TelvetiaCacheRemoveListener {
	@Resource
	private PushCache cache;

	@Override
	public void onRemoval(RemovalNotification<Object, Object> notification) {
		Object o = notification.getValue();
		try {
			// Guava does not count explicit removals or replaced values as evictions, so those
			// leave the box untouched.
			if (notification.wasEvicted()) { // 만료, 용량 초과 등 명시적 삭제가 아닌 제거
				// A value that is not a PushItem, including a null value, fails this check and is
				// skipped.
				if(o instanceof PushItem){
					PushItem item = (PushItem)o;
					cache.removePushItemFromPushItemBox(item.getPpcPushKey(), item.getDeviceMessageUuid());
				}
			}
		} catch (Exception e) {
			// The exception is only printed and is not rethrown to the cache.
			e.printStackTrace();
		}
	}
}
