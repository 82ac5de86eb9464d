package com.zalsavo.faar.jobs.retry;

public interface RetryPolicy {
	/**
	 * RetryScheduler passes attempt counts that start at 1.
	 */
	Long getDelay(int attempt);
}
