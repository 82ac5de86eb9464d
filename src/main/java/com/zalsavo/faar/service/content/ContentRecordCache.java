/*
 * Persists records under a fixed preferences name through ProcessorCache; every put here needs an
 * explicit lifetime, because the put without expiry is not exposed.
 */
package com.zalsavo.faar.service.content;

import android.content.Context;

import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;

/**
 * The delivered content records, kept across restarts, each until its lifetime is over.
 */
public final class ContentRecordCache extends ProcessorCache<ContentRecord> {

	public ContentRecordCache(Context context) {
		// The store name is fixed, so all instances read and write the same records.
		super(context, "com.zalsavo.faar.service.content.ContentRecord", ContentRecord.class);
	}

	/**
	 * Null when there is no record for the key or it has expired.
	 */
	public final ContentRecord getRecord(String key) {
		return getCache().get(key);
	}

	public final void putRecord(String key, ContentRecord record, long lifetimeInMilliseconds) {
		getCache().put(key, record, lifetimeInMilliseconds);
	}

	/**
	 * Removes all records, whether they have expired or not.
	 */
	public final void clear() {
		getCache().clear();
	}
}
