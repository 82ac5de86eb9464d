package com.zalsavo.faar.jobs.retry;

public class RetryEntry {
	/**
	 * Starts at zero, and RetryScheduler adds one per reschedule.
	 */
	private int attempts = 0;
	private String jobName;

	public final int getAttempts() {
		return attempts;
	}

	public final void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public final String getJobName() {
		return jobName;
	}

	public final void setJobName(String jobName) {
		this.jobName = jobName;
	}
}
