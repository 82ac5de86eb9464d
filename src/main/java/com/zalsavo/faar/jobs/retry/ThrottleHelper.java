package com.zalsavo.faar.jobs.retry;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.util.ServiceContext;

public final class ThrottleHelper {
	private KeyValueStore store;
	private JobScheduler scheduler;

	public ThrottleHelper(ServiceContext context, KeyValueStore store,
			JobScheduler scheduler) {
		this.store = store;
		this.scheduler = scheduler;
	}

	public final void scheduleIfDue(String jobName, int id, Long interval) {
		// With no stored time, the job counts as just executed, so the first run waits one full
		// interval.
		Long lastExecution = this.store.get(prevExecutionKey(jobName));
		if (lastExecution == null) {
			lastExecution = System.currentTimeMillis();
		}

		// the next run is one interval after the last execution
		Long nextRun = lastExecution + interval;
		// if that time has already passed, the job is scheduled right now
		if (nextRun <= System.currentTimeMillis()) {
			this.scheduler.scheduleNow(jobName);
		} else {
			this.scheduler.scheduleWithInterval(jobName, id, nextRun, interval);
		}
	}

	/**
	 * Each job gets its own key, so each job is throttled separately.
	 */
	private static String prevExecutionKey(String jobName) {
		return jobName + ".prevJobExecutionTime";
	}

	/**
	 * Call after each run, because scheduleIfDue measures the next run from this time.
	 */
	public final void markExecuted(String jobName) {
		this.store.put(prevExecutionKey(jobName), System.currentTimeMillis());
	}
}
