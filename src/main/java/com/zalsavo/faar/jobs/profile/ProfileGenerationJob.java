/*
 * Generates the user profile once a day through the profile manager, on a repeating alarm set at a
 * random moment between 04:05 and 23:55. run works synchronously, and the dispatcher starts the
 * job only while the device is charging.
 */
package com.zalsavo.faar.jobs.profile;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.impl.BaseJob;
import com.zalsavo.faar.jobs.impl.TimeOfDay;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.profile.ProfileManager;
import com.zalsavo.faar.service.util.TimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileGenerationJob extends BaseJob {
    private JobStatus state;
    private final ProfileManager profileService;
    private static final Logger logger = LoggerFactory.getLogger(ProfileGenerationJob.class);

    public ProfileGenerationJob(JobScheduler scheduler, ProfileManager profileService, KeyValueStore store, TimeUtil util) {
        super(24 * 60 * 60 * 1000L, scheduler, store, util);
        this.profileService = profileService;
        scheduler.schedule("ProfileGenerationJob", new TimeOfDay(4, 5), new TimeOfDay(23, 55), getInterval(), getJobId());
    }
    @Override
    public final void run() {
        logger.debug("Running ProfileGenerationJob");
        state = JobStatus.RUNNING;
        try {
            profileService.generateProfile();
        } catch (Exception e) {
            logger.error("ProfileGenerationJob failed", e);
        }
        state = JobStatus.PENDING;
        logger.debug("Finished ProfileGenerationJob");
    }
    @Override
    public final String getName() {
        return "ProfileGenerationJob";
    }
    @Override
    public final JobStatus getStatus() {
        return state;
    }
    @Override
    public final boolean requiresPower() {
        // The dispatcher keeps this job queued until the battery receiver reports AC or USB power.
        return true;
    }
}
