package com.zalsavo.faar.jobs.retry;

import com.zalsavo.faar.jobs.JobScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryScheduler {
	private final static Logger logger = LoggerFactory
			.getLogger(RetryScheduler.class);
	private RetryCache retryCache;
	private JobScheduler scheduler;

	public RetryScheduler(RetryCache retryCache, JobScheduler scheduler) {
		this.retryCache = retryCache;
		this.scheduler = scheduler;
	}

	public final void reschedule(String jobName, RetryPolicy policy) {
		try {
			RetryEntry entry = retryCache.getEntry(jobName);
			if (entry == null) {
				entry = new RetryEntry();
				entry.setJobName(jobName);
			}

			// A job with no stored entry starts at attempt 1.
			int attempts = entry.getAttempts() + 1;
			scheduler.scheduleWithDelay(jobName, policy.getDelay(attempts));

			// The count is stored only after scheduling succeeds, so a throw leaves the stored
			// count unchanged.
			entry.setAttempts(attempts);
			retryCache.putEntry(entry);
		} catch (Throwable e) {
			logger.error("Failed to reschedule job", e);
		}
	}

	public final void rescheduleAll() {
		for (RetryEntry entry : this.retryCache.getAll()) {
			this.scheduler.scheduleNow(entry.getJobName());
		}
	}

	public final void cancel(String jobName) {
		this.retryCache.remove(jobName);
	}
}
