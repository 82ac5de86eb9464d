package com.zalsavo.faar.jobs.executor;

import android.content.Context;

import com.zalsavo.faar.service.util.ServiceContext;

public final class JobExecutorFactory {
	private final Context context;
	private final ServiceContext serviceContext;

	public JobExecutorFactory(Context context, ServiceContext serviceContext) {
		this.context = context;
		this.serviceContext = serviceContext;
	}

	/**
	 * Returns a new executor on every call, and each executor starts at most one thread.
	 */
	public final JobExecutor create() {
		return new ThreadJobExecutor(this.context, this.serviceContext);
	}
}
