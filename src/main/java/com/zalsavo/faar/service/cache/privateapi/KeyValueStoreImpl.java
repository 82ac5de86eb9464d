package com.zalsavo.faar.service.cache.privateapi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the values in a private SharedPreferences file, so they survive restarts.
 */
public final class KeyValueStoreImpl implements KeyValueStore
{

	private final SharedPreferences prefs;

	public KeyValueStoreImpl(Context context)
	{
		// The file is named after the interface, so every instance shares one preferences file.
		prefs = context.getSharedPreferences(KeyValueStore.class.getName(), Context.MODE_PRIVATE);
	}

	@Override
	public Long get(String key)
	{
		// The contains check comes first, so a stored 0 can be told apart from a missing key,
		// which would also yield the default 0.
		return prefs.contains(key) ? prefs.getLong(key, 0L) : null;
	}

	@Override
	public void put(String key, long value)
	{
		// commit writes synchronously before it returns.
		prefs.edit().putLong(key, value).commit();
	}
}
