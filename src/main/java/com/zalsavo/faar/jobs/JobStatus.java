package com.zalsavo.faar.jobs;

/**
 * Jobs set RUNNING while working and PENDING while waiting for their next run.
 */
public enum JobStatus {
	RUNNING, STOPPED, PENDING
}
