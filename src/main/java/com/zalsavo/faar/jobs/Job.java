package com.zalsavo.faar.jobs;

/**
 * Represents a schedulable job
 */
public interface Job {
	void run();

	String getName();

	JobStatus getStatus();

	boolean requiresPower();

	/**
	 * Executors check this before running and skip the job when it is false.
	 */
	boolean isDue();

	void setLastRun(long lastRunTime);

	void reset();
}
