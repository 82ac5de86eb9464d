/*
 * Storage contract behind ProcessorCache, with an in-memory and a SharedPreferences
 * implementation; keys are strings and values are wrapped in CacheEntry.
 */
package com.zalsavo.faar.service.cache;

import com.zalsavo.faar.service.cache.privateapi.CacheEntry;

import java.util.Collection;

/**
 * Keyed store of cache entries.
 */
public interface CacheStore<T>
{

	void clear();

	void put(String key, CacheEntry<T> value);

	/**
	 * Null when the key is absent.
	 */
	CacheEntry<T> get(String key);

	void remove(String key);

	int size();

	Collection<CacheEntry<T>> getAll();
}
