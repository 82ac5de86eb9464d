package com.zalsavo.faar.jobs;

import com.zalsavo.faar.jobs.impl.TimeOfDay;

/**
 * Jobs are addressed by name, and the same name is used to schedule and to cancel.
 */
public interface JobScheduler {
	public void scheduleWithDelay(String jobName, Long delay);

	public void schedule(String uniqueId, TimeOfDay periodStart, TimeOfDay periodEnd, Long interval, int jobId);

	public void scheduleNow(String uniqueId);

	public void scheduleWithInterval(String uniqueId, int id, Long startTime,
			Long interval);

	public void cancel(String jobName);
}
