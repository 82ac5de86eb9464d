/*
 * Holds one cached value together with its key, its lifetime in milliseconds and the wall-clock
 * time it entered the cache. The value constructor stamps that time from
 * System.currentTimeMillis(). expired() measures the time elapsed since then against the lifetime.
 * compareTo sorts entries by that time.
 */
package com.zalsavo.faar.service.cache.privateapi;

import com.zalsavo.faar.service.util.Preconditions;
import com.zalsavo.faar.service.util.TimeProvider;

public class CacheEntry<T> implements Comparable<CacheEntry<T>>
{

	private T value;

	private String key;

	private long expireTimeInMilliseconds;

	/**
	 * Boxed, so it stays null after the no-argument constructor until setEstablishedInCacheTime is
	 * called. expired, compareTo and getEstablishedInCacheTime need it set.
	 */
	private Long establishedInCacheTime;

	public CacheEntry()
	{
	}

	public CacheEntry(T inputValue, long expireTimeInMilliseconds, TimeProvider inputTimeProvider)
	{
		Preconditions.checkNotNull(inputValue, "value");
		Preconditions.checkNotNull(inputTimeProvider, "timeProvider");
		this.value = inputValue;
		this.expireTimeInMilliseconds = expireTimeInMilliseconds;
		this.establishedInCacheTime = System.currentTimeMillis();
	}

	// ------Public methods-----
	public boolean expired()
	{
		Long currentTime = System.currentTimeMillis();
		// The check is strictly greater than. If the entry was stored at 1000 with a lifetime of
		// 500, it is still valid at 1500 and expired at 1501.
		if (currentTime - establishedInCacheTime > expireTimeInMilliseconds)
			return true;
		else
			return false;
	}

	// ---- Getters ----
	public T getValue()
	{
		return value;
	}

	public String getKey()
	{
		return key;
	}

	public long getExpireTimeInMilliseconds()
	{
		return expireTimeInMilliseconds;
	}

	public long getEstablishedInCacheTime()
	{
		return establishedInCacheTime;
	}

	// ---- Setters ----
	public void setValue(T value)
	{
		this.value = value;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setExpireTimeInMilliseconds(long expireTimeInMilliseconds)
	{
		this.expireTimeInMilliseconds = expireTimeInMilliseconds;
	}

	public void setEstablishedInCacheTime(long establishedInCacheTime)
	{
		this.establishedInCacheTime = establishedInCacheTime;
	}

	// ---- Orders entries newest first by the time they entered the cache ----
	@Override
	public int compareTo(CacheEntry<T> otherEntry)
	{
		// The other entry is compared against this one. With this at 2000 and the other at 1000,
		// the result is negative, so the later entry sorts first.
		return otherEntry.establishedInCacheTime.compareTo(this.establishedInCacheTime);
	}

}
