// Stand-in for the maker's platform library (com.telvetia.platform): removal hook of the caches.
package com.telvetia.platform.cache.listener;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

/**
 * Called by the caches of TelvetiaCacheManager for every entry they remove.
 */
public abstract class TelvetiaCacheRemoveListener implements RemovalListener<Object, Object> {

	@Override
	public abstract void onRemoval(RemovalNotification<Object, Object> notification);
}
