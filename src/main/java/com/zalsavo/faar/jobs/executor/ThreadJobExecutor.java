package com.zalsavo.faar.jobs.executor;

import android.content.Context;

import com.zalsavo.faar.jobs.Job;
import com.zalsavo.faar.service.WakeLockHolder;
import com.zalsavo.faar.service.util.ServiceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadJobExecutor implements JobExecutor, Runnable {
	private final static Logger logger = LoggerFactory
			.getLogger(ThreadJobExecutor.class);

	private WakeLockHolder wakeLock;
	private Thread thread;
	private Job job;

	private final Context context;

	public ThreadJobExecutor(Context context, ServiceContext serviceContext) {
		this.context = context;
	}

	@Override
	public final void execute(Job job) {
		this.job = job;

		if (job.isDue()) {
			logger.debug("--- Executing job: {}", job.getName());
			// A thread is started only once per executor, and later calls replace the job but
			// start no new thread.
			if (this.thread == null) {
				thread = new Thread(this, job.getName());
				thread.start();
			}
		} else {
			logger.debug("--- Skipping job execution: {} - ran too recently",
					job.getName());
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			// The wake lock is held for the whole job and released in finally, even if the job
			// throws.
			this.wakeLock = new WakeLockHolder(this.context, job.getName());
			this.wakeLock.acquire();

			try {
				// The last run is set before running, so a failing job still counts as run for
				// isDue.
				job.setLastRun(System.currentTimeMillis());
				job.run();
			} catch (Throwable t) {
				logger.error("Job execution failed: " + job.getName(), t);
			} finally {
				this.wakeLock.release();
			}
		}
	}
}
