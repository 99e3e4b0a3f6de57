/*
 * Keeps the cached push-key entry for a device in step with the GCM and APNs keys it reports. It
 * looks the entry up by pushKey, then either overwrites both keys on the existing entry or creates
 * a new GCMAPNS entry, and logs the change to the ppc log. A PlatformException from the cache is
 * logged to the error log and not rethrown.
 */
package com.telvetia.pushserver.core.pushkey;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PushKeyGcmApnsUpdateProcess {
	private static final Logger ppcLog = LoggerFactory.getLogger("ppc");
	private static final Logger errLogger = LoggerFactory.getLogger("ERROR");

	@Resource
	private PushCache cacheManager;

	public void handleGcmApnsKey(String serviceId, String pushKey, String apnsPushKey, String gcmPushKey) {
		try {
			PushKeyItem pushItem = cacheManager.get(CacheType.PUSH_KEY_CACHE, pushKey);
			if (pushItem != null) {
				// An update happens only when a stored key is non-null and differs from the
				// reported one. For example, stored apns "A" and gcm null with reported apns "A"
				// and gcm "G": the first test fails because the values are equal, and the second
				// fails because the stored gcm is null, so nothing changes.
				if (((pushItem.getApnsPushKey() != null) && (!pushItem.getApnsPushKey().equals(apnsPushKey))) || ((pushItem.getGcmPushKey() != null) && (!pushItem.getGcmPushKey().equals(gcmPushKey)))) {
					StringBuilder sb = new StringBuilder();
					// Both keys are set before updatePushKey, so the cache and the log line that
					// follows get the new values.
					pushItem.setGcmPushKey(gcmPushKey);
					pushItem.setApnsPushKey(apnsPushKey);
					cacheManager.updatePushKey(CacheType.PUSH_KEY_CACHE, pushKey, pushItem, PushKeyType.GCMAPNS);
					sb.append(pushKey).append(" update : ").append("gcm(").append(pushItem.getGcmPushKey()).append(") apns(").append(pushItem.getApnsPushKey()).append(")");
					ppcLog.info(sb.toString());
				}
			} else {
				StringBuilder sb = new StringBuilder();
				// With no cached entry, both reported keys are passed through as given, nulls
				// included.
				pushItem = new PushKeyItem(serviceId, pushKey, apnsPushKey, gcmPushKey, PushKeyType.GCMAPNS, false);
				cacheManager.putPushKey(CacheType.PUSH_KEY_CACHE, pushKey, pushItem);
				sb.append(pushKey).append(" add : ").append("gcm(").append(pushItem.getGcmPushKey()).append(") apns(").append(pushItem.getApnsPushKey()).append(")");
				ppcLog.info(sb.toString());
			}
			return;
		} catch (PlatformException e) {
			errLogger.error("PushKeyGcmApnsUpdateProcess", e);
		}
	}
}
