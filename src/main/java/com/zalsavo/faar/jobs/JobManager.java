package com.zalsavo.faar.jobs;

/**
 * Jobs are cancelled by name, matching JobScheduler.cancel.
 */
public interface JobManager {
	public void submit(Job job);

	public void setPaused(boolean paused);

	public void cancelJob(String jobName);

	public void stop();
}
