/*
 * Keeps cache entries in a named Android SharedPreferences file, with one serialized string per
 * key. A CacheEntrySerializer turns each entry into text on put and back into an entry on get and
 * getAll. Every call reopens the preferences through prefs(), and every write goes through a fresh
 * editor that is committed at once. The no-argument constructor leaves the context, preferences
 * name and serializer null.
 */
package com.zalsavo.faar.service.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavo.faar.service.cache.privateapi.CacheEntry;
import com.zalsavo.faar.service.cache.privateapi.CacheEntrySerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class SharedPreferencesCache<T> implements CacheStore<T>
{

	private Context context;
	private String prefsName;
	private CacheEntrySerializer<T> serializer;

	public SharedPreferencesCache(Context context, String prefsName, CacheEntrySerializer<T> serializer)
	{
		this.context = context;
		this.prefsName = prefsName;
		this.serializer = serializer;
	}

	/**
	 * Builds its own serializer from the value class instead of taking one from the caller.
	 */
	public <X> SharedPreferencesCache(Context context, String prefsName, Class<T> valueClass)
	{
		this.context = context;
		this.prefsName = prefsName;
		this.serializer = new CacheEntrySerializer<T>(valueClass);
	}

	public SharedPreferencesCache()
	{
	}

	@Override
	public void clear()
	{
		SharedPreferences.Editor editor = edit();
		editor.clear();
		// commit() writes to storage synchronously before returning, so a read right after clear
		// sees the empty file.
		editor.commit();
	}

	@Override
	public void put(String key, CacheEntry<T> value)
	{
		// The key is stored inside the entry before serializing, so entries read back through
		// getAll carry their keys. The caller's entry object is changed too.
		value.setKey(key);
		final String serializedString = serializer.serialize(value);
		SharedPreferences.Editor editor = edit();
		editor.putString(key, serializedString);
		editor.commit();
	}

	@Override
	public CacheEntry<T> get(String key)
	{
		// A missing key yields a null string, which deserialize turns into a null entry.
		String serializedString = prefs().getString(key, null);
		return this.deserialize(serializedString);
	}

	@Override
	public void remove(String key)
	{
		SharedPreferences.Editor editor = edit();
		editor.remove(key);
		editor.commit();
	}

	@Override
	public int size()
	{
		Map<String, ?> all = prefs().getAll();

		// TODO this is not right...there could be more entries than the Cached
		// values in the SharedPreferences
		if (all != null && all.values() != null)
		{
			return all.values().size();
		}
		else
		{
			// Reached only when getAll returns null or its values are null.
			return 0;
		}
	}

	@Override
	public Collection<CacheEntry<T>> getAll()
	{
		Map<String, ?> all = prefs().getAll();

		Collection<CacheEntry<T>> entries = new ArrayList<CacheEntry<T>>();
		for (Object value : all.values())
		{
			// Every value in this preferences file must be a String, as put writes them, or this
			// cast throws ClassCastException.
			String serializedString = (String) value;
			entries.add(deserialize(serializedString));
		}

		return entries;
	}

	/**
	 * Null in gives null out, so the serializer never sees a null string.
	 */
	private CacheEntry<T> deserialize(String serializedString)
	{
		CacheEntry<T> entry = null;
		if (serializedString != null)
		{
			entry = serializer.deserialize(serializedString);
		}
		return entry;
	}

	private SharedPreferences prefs()
	{
		// MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor edit()
	{
		return prefs().edit();
	}
}
