package com.zalsavo.faar.jobs;

/**
 * cancelJob takes the name from a fired job alarm: it queues that job and runs it when it may run.
 */
public interface JobManager {
	public void submit(Job job);

	public void setPaused(boolean paused);

	public void cancelJob(String jobName);

	public void stop();
}
