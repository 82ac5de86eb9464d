package com.zalsavo.faar.jobs.ppoi;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.impl.BaseJob;
import com.zalsavo.faar.jobs.impl.TimeOfDay;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.poi.PoiSource;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.util.ServiceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadPPOIJob extends BaseJob {
	static final Logger logger = LoggerFactory.getLogger(UploadPPOIJob.class);

	/**
	 * Null until an upload is first started.
	 */
	JobStatus status;

	private PoiSource ppoiService;

	private GeofenceProcessor geofenceProcessor;

	public UploadPPOIJob(JobScheduler scheduler, PoiSource ppoiService,
			GeofenceProcessor geofenceProcessor, KeyValueStore store,
			ServiceContext context) {
		// one day in milliseconds
		super(86400000L, scheduler, store, context);

		this.ppoiService = ppoiService;
		this.geofenceProcessor = geofenceProcessor;

		// Scheduling happens in the constructor, using the same window as the other daily jobs.
		scheduler.schedule(getName(), new TimeOfDay(4, 5), new TimeOfDay(23, 55),
				getInterval(), getJobId());
	}

	@Override
	public final void run() {
		logger.debug("Running UploadPPOIJob");

		// The job runs only when location is permitted and the processor is runnable, and
		// otherwise status is left unchanged.
		if (geofenceProcessor.isLocationPermitted()) {
			if (geofenceProcessor.isRunnable()) {
				this.status = JobStatus.RUNNING;

				// Status goes back to PENDING inside the callback, on success or failure.
				ppoiService.uploadPpois(new ServiceCallback() {

					@Override
					public void success(Object response) {
						logger.debug("Jobs UploadPPOIJob executed successfully");
						status = JobStatus.PENDING;
					}

					@Override
					public void failure(int errorCode, String errorMessage) {
						logger.error("Jobs UploadPPOIJob failed with error code: "
								+ errorMessage);
						status = JobStatus.PENDING;
					}
				});
			}
		}
	}

	@Override
	public final String getName() {
		return "UploadPPOIJob";
	}

	@Override
	public final JobStatus getStatus() {
		return this.status;
	}
}
