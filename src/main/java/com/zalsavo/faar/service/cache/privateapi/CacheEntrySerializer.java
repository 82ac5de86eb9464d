/*
 * Converts cache entries to and from JSON with a mapper from ProtocolMapperFactory, keeping the
 * value's generic type so reads return the right value class. Writing fails with an exception,
 * while reading logs the problem and returns null.
 */
package com.zalsavo.faar.service.cache.privateapi;

import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.ProtocolMapperFactory;

import java.io.IOException;

import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.map.type.TypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a cache entry with its value as JSON and reads it back as CacheEntry of the value class.
 */
public class CacheEntrySerializer<T>
{
	private static final Logger LOG = LoggerFactory.getLogger(CacheEntrySerializer.class);

	private final JsonMapper mapper = ProtocolMapperFactory.create();

	private final JavaType entryType;

	public CacheEntrySerializer(Class<T> valueClass)
	{
		// Builds CacheEntry parameterised with the value class, because with CacheEntry.class
		// alone Jackson would read the value back untyped, as a map.
		entryType = TypeFactory.defaultInstance().constructParametricType(CacheEntry.class, valueClass);
	}

	public String serialize(CacheEntry<T> entry)
	{
		try
		{
			return mapper.getObjectMapper().writeValueAsString(entry);
		}
		catch (IOException e)
		{
			// Turns the checked IOException into an unchecked one that carries the entry's key.
			throw new IllegalArgumentException("Cannot serialize cache entry " + entry.getKey(), e);
		}
	}

	/**
	 * Null when the text cannot be read as an entry.
	 */
	public CacheEntry<T> deserialize(String serialized)
	{
		try
		{
			return mapper.getObjectMapper().readValue(serialized, entryType);
		}
		catch (IOException e)
		{
			// Logs the raw text and returns null, so a caller reading stale or corrupt text gets
			// no value instead of an exception.
			LOG.error("Cannot read cache entry: {}", serialized, e);
			return null;
		}
	}
}
