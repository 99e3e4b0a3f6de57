// Stand-in for the maker's platform library (com.telvetia.platform): registry of named Guava caches.
package com.telvetia.platform.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Named Guava caches, built by TelvetiaCacheManagerFactoryBean. A null key finds nothing and is
 * not stored.
 */
public class TelvetiaCacheManager {
	private final Map<String, Cache<Object, Object>> caches = new HashMap<>();

	// Read at each removal, so a listener set after the caches are built still gets every removal.
	private volatile RemovalListener<Object, Object> removeListener;

	/**
	 * One cache per name; an entry expires after that many seconds without access (0: never).
	 */
	TelvetiaCacheManager(Map<String, Long> expireAfterAccessSeconds) {
		for (Map.Entry<String, Long> e : expireAfterAccessSeconds.entrySet()) {
			CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
			if (e.getValue() > 0) {
				builder.expireAfterAccess(e.getValue(), TimeUnit.SECONDS);
			}
			caches.put(e.getKey(), builder.removalListener(n -> {
				RemovalListener<Object, Object> listener = removeListener;
				if (listener != null) {
					listener.onRemoval(n);
				}
			}).build());
		}
	}

	void setRemoveListener(RemovalListener<Object, Object> removeListener) {
		this.removeListener = removeListener;
	}

	/**
	 * @return the live cache, or null for a name that was not configured
	 */
	public Cache<Object, Object> getCache(String cacheName) {
		return caches.get(cacheName);
	}

	public Object get(String cacheName, Object key) {
		return key == null ? null : getCache(cacheName).getIfPresent(key);
	}

	public void put(String cacheName, Object key, Object value) {
		if (key != null && value != null) {
			getCache(cacheName).put(key, value);
		}
	}

	/**
	 * Restarts the expiry clock of an entry, if it is present.
	 */
	public void refresh(String cacheName, Object key) {
		get(cacheName, key);
	}

	public void remove(String cacheName, Object key) {
		if (key != null) {
			getCache(cacheName).invalidate(key);
		}
	}

	/**
	 * Removes the entry and returns its value, or null if there was none.
	 */
	public Object removeReturn(String cacheName, Object key) {
		return key == null ? null : getCache(cacheName).asMap().remove(key);
	}

	public void removeAll(String cacheName) {
		getCache(cacheName).invalidateAll();
	}

	/**
	 * Runs pending expiry in every cache, so expired entries reach the removal listener.
	 */
	public void cleanup() {
		for (Cache<Object, Object> cache : caches.values()) {
			cache.cleanUp();
		}
	}

	/**
	 * Empties every cache. Calling it again does no harm.
	 */
	public void shutdown() {
		for (Cache<Object, Object> cache : caches.values()) {
			cache.invalidateAll();
			cache.cleanUp();
		}
	}
}
