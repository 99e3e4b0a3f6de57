// Stand-in for the maker's platform library (com.telvetia.platform): configures the cache manager.
package com.telvetia.platform.cache;

import com.telvetia.platform.cache.listener.TelvetiaCacheRemoveListener;

import java.util.Map;

/**
 * Plain bean holding one TelvetiaCacheManager. The caches are given to the constructor (cache name
 * to seconds without access before an entry expires, 0 for never), so they exist before any bean
 * that the removal listener needs is created.
 */
public class TelvetiaCacheManagerFactoryBean {
	private final TelvetiaCacheManager cacheManager;

	public TelvetiaCacheManagerFactoryBean(Map<String, Long> expireAfterAccessSeconds) {
		this.cacheManager = new TelvetiaCacheManager(expireAfterAccessSeconds);
	}

	/**
	 * Receives the removals of every cache.
	 */
	public void setRemoveListener(TelvetiaCacheRemoveListener removeListener) {
		cacheManager.setRemoveListener(removeListener);
	}

	public TelvetiaCacheManager getObject() {
		return cacheManager;
	}
}
