package com.zalsavo.faar.jobs;

/**
 * requestRun takes the name from a fired job alarm: it queues that job and runs it when it may run.
 */
public interface JobManager {
	public void submit(Job job);

	public void setBatteryPlugged(boolean plugged);

	public void requestRun(String jobName);

	public void stop();
}
