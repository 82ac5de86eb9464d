package com.zalsavo.faar.jobs.executor;

import com.zalsavo.faar.jobs.Job;

public interface JobExecutor {
	/**
	 * Implementations may skip the job when its isDue returns false.
	 */
	void execute(Job job);
}
