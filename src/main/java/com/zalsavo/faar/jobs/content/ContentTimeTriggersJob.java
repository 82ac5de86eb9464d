/*
 * Fetches content time triggers once a day through the content source, as a job run by the shared
 * job framework. Construction sets a repeating daily alarm at a random moment between 00:05 and
 * 06:00. When that alarm's broadcast reaches the dispatcher, run starts the asynchronous fetch.
 * The status stays RUNNING until either callback sets it back to PENDING.
 */
package com.zalsavo.faar.jobs.content;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.impl.BaseJob;
import com.zalsavo.faar.jobs.impl.TimeOfDay;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.content.TimeTriggerSource;
import com.zalsavo.faar.service.util.TimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentTimeTriggersJob extends BaseJob {
    private JobStatus state;
    private final TimeTriggerSource contentService;
    static final Logger logger = LoggerFactory.getLogger(ContentTimeTriggersJob.class);
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between alarm repeats.
     */
    private final static Long interval = (24 * 60 * 60 * 1000L);

    public ContentTimeTriggersJob(final JobScheduler scheduler, TimeTriggerSource contentService, KeyValueStore store, TimeUtil util) {
        super(interval, scheduler, store, util);
        this.contentService = contentService;
        scheduler.schedule("ContentTimeTriggersJob", new TimeOfDay(0, 5), new TimeOfDay(6, 0), interval, getJobId());
    }
    @Override
    public final boolean isDue() {
        // Overrides the base 27-hour rule with 18 hours (64,800,000 ms). A last run of 0, meaning
        // never run, always makes it due.
        long elapsed = System.currentTimeMillis() - getLastRun();
        if (elapsed > (18 * 60 * 60 * 1000L)) {
            return true;
        }
        return false;
    }
    @Override
    public final void run() {
        logger.debug("Running retrieve time triggers job");
        // The dispatcher will not start the job again while this is RUNNING. Before the first run
        // the status is null.
        state = JobStatus.RUNNING;
        contentService.fetchTimeTriggers(new ServiceCallback() {
            @Override
            public final void failure(int code, String msg) {
                logger.error(msg);
                state = JobStatus.PENDING;
            }
            @Override
            public final void success(final Object result) {
                logger.debug("Retrieve time triggers job executed successfully");
                state = JobStatus.PENDING;
            }
        });
    }
    @Override
    public final JobStatus getStatus() {
        return state;
    }
    @Override
    public final String getName() {
        return "ContentTimeTriggersJob";
    }
}
