/*
 * Contract for long values by string key; an absent key reads as null, not zero.
 */
package com.zalsavo.faar.service.cache.privateapi;

/**
 * Persistent store of times and counters by key.
 */
public interface KeyValueStore
{

	/**
	 * Null when nothing was stored under the key.
	 */
	Long get(String key);

	void put(String key, long value);
}
