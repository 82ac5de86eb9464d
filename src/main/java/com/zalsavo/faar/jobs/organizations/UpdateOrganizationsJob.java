package com.zalsavo.faar.jobs.organizations;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.impl.BaseJob;
import com.zalsavo.faar.jobs.impl.TimeOfDay;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.util.ServiceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateOrganizationsJob extends BaseJob {
	static final Logger logger = LoggerFactory
			.getLogger(UpdateOrganizationsJob.class);

	/**
	 * Null until the first run.
	 */
	private JobStatus status;

	private final LocationSink organizationService;

	public UpdateOrganizationsJob(JobScheduler scheduler,
			LocationSink organizationService, KeyValueStore store,
			ServiceContext context) {
		// one day in milliseconds
		super(86400000L, scheduler, store, context);

		this.organizationService = organizationService;

		// Scheduling happens in the constructor, so every new instance registers the job under its
		// name.
		scheduler.schedule(getName(), new TimeOfDay(4, 5),
				new TimeOfDay(23, 55), getInterval(), getJobId());
	}

	@Override
	public final void run() {
		logger.debug("Running UpdateOrganizationsAndPlacesJob");

		status = JobStatus.RUNNING;

		logger.debug("Getting Oranization Places...");
		// Both outcomes are only logged, and no retry is scheduled here.
		organizationService.fetchOrganizationPlaces(new ServiceCallback() {
			@Override
			public void success(Object response) {
				logger.debug("UpdateOrganizationsAndPlacesJob ran successfully!");
			}

			@Override
			public void failure(int errorCode, String errorMessage) {
				logger.debug("Failed to get organization places!");
			}
		});

		// Set when the request returns, not when a callback fires, so RUNNING covers only starting
		// the request.
		status = JobStatus.PENDING;

		logger.debug("Finished UpdateOrganizationsAndPlacesJob");
	}

	@Override
	public final String getName() {
		return "UpdateOrganizationsAndPlacesJob";
	}

	@Override
	public final JobStatus getStatus() {
		return this.status;
	}
}
