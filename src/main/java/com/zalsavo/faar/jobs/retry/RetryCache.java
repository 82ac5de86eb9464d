package com.zalsavo.faar.jobs.retry;

import android.content.Context;

import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;

public final class RetryCache extends ProcessorCache<RetryEntry> {
	public RetryCache() {
	}

	public RetryCache(Context context) {
		super(context, "com.zalsavo.faar.jobs.retry.RetryJob", RetryEntry.class);
	}

	/**
	 * Entries are keyed by job name, and the result is null when the job has none.
	 */
	public final RetryEntry getEntry(String jobName) {
		return this.getCache().get(jobName);
	}

	public final void putEntry(RetryEntry entry) {
		this.getCache().put(entry.getJobName(), entry);
	}
}
