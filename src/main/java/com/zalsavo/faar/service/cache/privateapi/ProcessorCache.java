/*
 * Base for typed caches. Subclasses reach values through the inner Cache, which wraps each value
 * in a CacheEntry with its lifetime and a TimeProvider, while the store chosen at construction
 * holds the entries. Expiry is checked lazily: an entry is deleted only when a read finds it
 * expired, so nothing is purged without a read.
 */
package com.zalsavo.faar.service.cache.privateapi;

import android.content.Context;

import com.zalsavo.faar.service.cache.CacheStore;
import com.zalsavo.faar.service.cache.SharedPreferencesCache;
import com.zalsavo.faar.service.util.TimeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keyed cache of values, each kept in a CacheEntry with its lifetime. An expired entry reads as
 * absent and is removed. Kept in memory, or in a SharedPreferences file when given a Context.
 */
public abstract class ProcessorCache<T>
{

	/**
	 * Lifetime of values put without one: they never expire.
	 */
	private static final long NO_EXPIRY = Long.MAX_VALUE;

	/**
	 * Fixed at construction; the no-argument form keeps entries only in process memory, and the
	 * Context form persists them under prefsName.
	 */
	private final CacheStore<T> store;

	private final Cache cache = new Cache();

	public ProcessorCache()
	{
		store = new MemoryStore<T>();
	}

	public ProcessorCache(Context context, String prefsName, Class<T> valueClass)
	{
		store = new SharedPreferencesCache<T>(context, prefsName, valueClass);
	}

	protected final Cache getCache()
	{
		return cache;
	}

	/**
	 * The values of all entries not expired.
	 */
	public final Collection<T> getAll()
	{
		Collection<T> values = new ArrayList<T>();
		// Null entries are skipped and expired ones are removed along the way, so reading all
		// values also shrinks the store.
		for (CacheEntry<T> entry : store.getAll())
		{
			if (entry != null && !removeIfExpired(entry))
			{
				values.add(entry.getValue());
			}
		}
		return values;
	}

	public final void remove(String key)
	{
		store.remove(key);
	}

	private boolean removeIfExpired(CacheEntry<T> entry)
	{
		// The entry decides its own expiry; removal by entry.getKey() relies on the store having
		// set the key at put time.
		if (entry.expired())
		{
			store.remove(entry.getKey());
			return true;
		}
		return false;
	}

	/**
	 * Access by key at the level of values.
	 */
	protected final class Cache
	{

		/**
		 * Null when absent or expired.
		 */
		public T get(String key)
		{
			CacheEntry<T> entry = store.get(key);
			if (entry == null || removeIfExpired(entry))
			{
				return null;
			}
			return entry.getValue();
		}

		public void put(String key, T value)
		{
			put(key, value, NO_EXPIRY);
		}

		public void put(String key, T value, long lifetimeInMilliseconds)
		{
			// A new TimeProvider for each entry; putting the same key again replaces the entry and
			// restarts its lifetime.
			store.put(key, new CacheEntry<T>(value, lifetimeInMilliseconds, new TimeProvider()));
		}

		public void clear()
		{
			store.clear();
		}
	}

	private static final class MemoryStore<T> implements CacheStore<T>
	{

		/**
		 * ConcurrentHashMap lets several threads call in without extra locking, but it rejects
		 * null keys and values with NullPointerException.
		 */
		private final Map<String, CacheEntry<T>> entries = new ConcurrentHashMap<String, CacheEntry<T>>();

		@Override
		public void clear()
		{
			entries.clear();
		}

		@Override
		public void put(String key, CacheEntry<T> value)
		{
			// Sets the key on the entry so that removeIfExpired can later delete it by key.
			value.setKey(key);
			entries.put(key, value);
		}

		@Override
		public CacheEntry<T> get(String key)
		{
			return entries.get(key);
		}

		@Override
		public void remove(String key)
		{
			entries.remove(key);
		}

		@Override
		public int size()
		{
			return entries.size();
		}

		@Override
		public Collection<CacheEntry<T>> getAll()
		{
			// Returns a copy, so callers can remove entries while they iterate.
			return new ArrayList<CacheEntry<T>>(entries.values());
		}
	}
}
