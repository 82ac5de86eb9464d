/*
 * Builds and wires the job system: a dispatcher with its executor factory, the alarm scheduler,
 * the two broadcast receivers, and the retry and throttle helpers used by the place job. Job
 * constructors set their own alarms, so creating a job schedules it, and submitting it lets the
 * dispatcher find it when the alarm's broadcast arrives. start registers the receivers and then
 * creates jobs. stop only unregisters the receivers, while user deletion resets and clears every
 * registered job. Re-configuration events create and submit all jobs again, replacing earlier ones
 * by name.
 */
package com.zalsavo.faar.jobs.impl;

import android.content.Context;

import com.zalsavo.faar.jobs.JobConstants;
import com.zalsavo.faar.jobs.JobManager;
import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.retry.DefaultRetryPolicy;
import com.zalsavo.faar.jobs.retry.RetryCache;
import com.zalsavo.faar.jobs.retry.RetryPolicy;
import com.zalsavo.faar.jobs.retry.RetryScheduler;
import com.zalsavo.faar.jobs.retry.ThrottleHelper;
import com.zalsavo.faar.jobs.organizations.UpdateOrganizationsJob;
import com.zalsavo.faar.jobs.executor.JobExecutorFactory;
import com.zalsavo.faar.jobs.ppoi.UploadPPOIJob;
import com.zalsavo.faar.jobs.user.GetUserApplicationsJob;
import com.zalsavo.faar.jobs.logs.UploadClientLogsJob;
import com.zalsavo.faar.jobs.place.PlaceStateJob;
import com.zalsavo.faar.jobs.content.ContentTimeTriggersJob;
import com.zalsavo.faar.jobs.profile.ProfileGenerationJob;
import com.zalsavo.faar.jobs.userdata.UserDataSyncJob;
import com.zalsavo.faar.service.RunnerListener;
import com.zalsavo.faar.service.ServiceComponent;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.TimeUtil;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobsController implements RunnerListener {
    private final JobScheduler scheduler;
    private final JobManager jobQueue;
    private final JobExecutionReceiver executionReceiver;
    private final BatteryStatusReceiver batteryReceiver;
    private final TimeUtil util;
    private final static Logger logger = LoggerFactory.getLogger(JobsController.class);
    private final UserAccount userStore;
    private final EventLogProcessor eventLogProcessor;
    private final UserContextProperties userContextProps;
    private final ServiceComponent services;
    private RetryScheduler placeTracker;
    private ThrottleHelper placeScheduler;

    public JobsController(Context context, ServiceComponent services) {
        this.services = services;
        this.util = new TimeUtil();
        this.userStore = services.getUserCache();
        this.eventLogProcessor = services.getEventLogProcessor();
        this.userContextProps = new UserContextProperties(context);
        // The dispatcher is created first because the scheduler and both receivers feed requests
        // into it.
        this.jobQueue = new JobDispatcherImpl(new JobExecutorFactory(context, util));
        this.scheduler = new AlarmJobScheduler(context, jobQueue);
        this.executionReceiver = new JobExecutionReceiver(context, jobQueue);
        this.batteryReceiver = new BatteryStatusReceiver(context, jobQueue);
        new JobConstants();
        RetryCache placeCache = new RetryCache(context);
        // One scheduler instance is shared by the retry tracker, the throttle helper and every
        // job, so all alarms use the same intent naming.
        placeTracker = new RetryScheduler(placeCache, scheduler);
        placeScheduler = new ThrottleHelper(util, services.getKeyValueStore(), scheduler);
    }
    @Override
    public final void start() {
        // The receivers are registered before any job sets an alarm, so an alarm that fires at
        // once still reaches the dispatcher.
        executionReceiver.start();
        batteryReceiver.start();
        scheduleSystemJobs();
        // User jobs are set up only in server mode and only when a user record exists. The profile
        // job is set up in every case.
        if (userContextProps.isServerMode()) {
            if (userStore.exists()) {
                scheduleUserJobs();
                placeTracker.rescheduleAll();
            } else {
                logger.debug("User jobs not scheduled. User does not exist");
            }
        }
    }
    private void scheduleSystemJobs() {
        logger.debug("Configuring jobs");
        jobQueue.submit(new ProfileGenerationJob(scheduler, services.getProfileProcessor(), services.getKeyValueStore(), new TimeUtil()));
    }
    private void scheduleUserJobs() {
        logger.debug("Configuring user jobs");
        jobQueue.submit(new UploadClientLogsJob(eventLogProcessor, scheduler, services.getKeyValueStore(), new TimeUtil()));
        jobQueue.submit(new UserDataSyncJob(scheduler, services.getUserProcessor(), services.getKeyValueStore(), new TimeUtil()));
        // When communications are disabled, the content trigger job is neither created nor
        // scheduled.
        if (!userContextProps.isCommunicationsDisabled()) {
            jobQueue.submit(new ContentTimeTriggersJob(scheduler, services.getContentStore(), services.getKeyValueStore(), new TimeUtil()));
        }
        jobQueue.submit(new UpdateOrganizationsJob(scheduler, services.getLocationProcessor(), services.getKeyValueStore(), new TimeUtil()));
        jobQueue.submit(new GetUserApplicationsJob(scheduler, services.getUserCache(), services.getUserProcessor(), services.getKeyValueStore(), new TimeUtil()));
        jobQueue.submit(new UploadPPOIJob(scheduler, services.getDataProcessor(), services.getGeofenceProcessor(), services.getKeyValueStore(), new TimeUtil()));
        RetryPolicy retryPolicy = new DefaultRetryPolicy();
        PlaceStateJob placeJob = new PlaceStateJob(scheduler, services.getSensorProcessor(), services.getBatchProcessor(), placeTracker, retryPolicy, placeScheduler, services.getKeyValueStore(), new TimeUtil());
        // The batch processor receives the same place job instance that is submitted, so both
        // refer to one object.
        services.getBatchProcessor().setPlaceStateJob(placeJob);
        jobQueue.submit(placeJob);
    }
    @Override
    public final void stop() {
        // Only the receivers are unregistered; alarms already set remain with the alarm manager.
        executionReceiver.stop();
        batteryReceiver.stop();
    }
    @Override
    public void userDeleted() {
        // Cancels each job's alarm through reset and clears the registered jobs.
        jobQueue.stop();
    }
    @Override
    public final void onEvent(Object object) {
        logger.debug("Re-configuring jobs");
        // Unlike start, this skips the server-mode and user checks. Each new job sets its alarm
        // again and replaces the earlier instance of the same name in the dispatcher.
        scheduleSystemJobs();
        scheduleUserJobs();
    }
}
