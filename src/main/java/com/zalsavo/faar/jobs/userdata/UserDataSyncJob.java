/*
 * Registers itself with the scheduler when built. On each run it calls updateTimeZone, reporting
 * RUNNING and then PENDING through getStatus.
 */
package com.zalsavo.faar.jobs.userdata;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.impl.BaseJob;
import com.zalsavo.faar.jobs.impl.TimeOfDay;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.util.TimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daily job that sends the user's data kept on the device (its time zone) to the server.
 */
public class UserDataSyncJob extends BaseJob {
    /**
     * Null until the first run, so getStatus returns null for a job that has never run.
     */
    private JobStatus state;
    private final UserService userService;
    private static final Logger logger = LoggerFactory.getLogger(UserDataSyncJob.class);

    public UserDataSyncJob(JobScheduler scheduler, UserService userService, KeyValueStore store, TimeUtil util) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the base interval is one day. The long suffix
        // keeps the product in long arithmetic.
        super(24 * 60 * 60 * 1000L, scheduler, store, util);
        this.userService = userService;
        // Scheduling happens in the constructor, so building the job registers it. getName is
        // final and returns a constant, so it needs no subclass field during construction.
        scheduler.schedule(getName(), new TimeOfDay(4, 5), new TimeOfDay(23, 55), getInterval(), getJobId());
    }
    @Override
    public final void run() {
        logger.debug("Running UserDataSyncJob");
        state = JobStatus.RUNNING;
        userService.updateTimeZone();
        state = JobStatus.PENDING;
    }
    @Override
    public final String getName() {
        return "UserDataSyncJob";
    }
    @Override
    public final JobStatus getStatus() {
        return state;
    }
}
