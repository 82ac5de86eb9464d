package com.zalsavo.faar.jobs.user;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.impl.BaseJob;
import com.zalsavo.faar.jobs.impl.TimeOfDay;
import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.util.ServiceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class GetUserApplicationsJob extends BaseJob {
	static final Logger logger = LoggerFactory
			.getLogger(GetUserApplicationsJob.class);

	final UserService userService;
	private final UserAccount userAccountService;

	public GetUserApplicationsJob(JobScheduler scheduler,
			UserAccount userAccountService, UserService userService,
			KeyValueStore store, ServiceContext serviceContext) {
		// one day in milliseconds
		super(86400000L, scheduler, store, serviceContext);

		this.userAccountService = userAccountService;
		this.userService = userService;

		// Scheduling happens in the constructor, using the same window as the other daily jobs.
		scheduler.schedule(getName(), new TimeOfDay(4, 5),
				new TimeOfDay(23, 55), getInterval(), getJobId());
	}

	@Override
	public final void run() {
		logger.debug("Running GetUserApplicationsJob");

		userAccountService.fetchApplications(new ServiceCallback() {
			@Override
			public void success(Object response) {
				@SuppressWarnings("unchecked")
				final List<UserApplication> list = (List<UserApplication>) response;
				logger.debug("Fetched user applications for user");

				// Only the first returned application decides whether the account is removed. With
				// none, the account stays as it is.
				if (list == null || list.isEmpty()) {
					return;
				}
				UserApplication userApplication = list.get(0);
				// An invalid application unregisters the user, and a valid one leaves the account
				// as it is.
				if (!userApplication.isValid()) {
					logger.debug("Application is invalid. Deleting user account...");

					userService.unregister(new ServiceCallback() {

						@Override
						public void success(Object result) {
							logger.info("Deleted user account successfully");
						}

						@Override
						public void failure(int errorCode, String errorMessage) {
							logger.error(errorMessage);
						}
					});
				}
			}

			@Override
			public void failure(int errorCode, String errorMessage) {
				logger.error(errorMessage);
			}
		});

		// Logged once the request is issued, and the callbacks may run later.
		logger.debug("Finished GetUserApplicationsJob");
	}

	@Override
	public final String getName() {
		return "GetUserApplicationsJob";
	}

	@Override
	public final JobStatus getStatus() {
		return null;
	}
}
