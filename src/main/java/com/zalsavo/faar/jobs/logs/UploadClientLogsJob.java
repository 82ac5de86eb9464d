/*
 * Uploads client event logs to the server once a day, as a job in the shared framework.
 * Construction sets a repeating daily alarm at a random moment between 04:05 and 23:55. run starts
 * the asynchronous upload and keeps the status RUNNING until either callback sets it back to
 * PENDING. The due and power rules are those of BaseJob.
 */
package com.zalsavo.faar.jobs.logs;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.impl.BaseJob;
import com.zalsavo.faar.jobs.impl.TimeOfDay;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.util.TimeUtil;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadClientLogsJob extends BaseJob {
    private JobStatus state;
    private final EventLogProcessor eventLogProcessor;
    static final Logger logger = LoggerFactory.getLogger(UploadClientLogsJob.class);
    /**
     * One day, 86,400,000 ms, between alarm repeats.
     */
    private final static Long interval = (24 * 60 * 60 * 1000L);

    public UploadClientLogsJob(EventLogProcessor eventLogProcessor, final JobScheduler scheduler, KeyValueStore store, TimeUtil util) {
        super(interval, scheduler, store, util);
        this.eventLogProcessor = eventLogProcessor;
        scheduler.schedule("UploadClientLogsJob", new TimeOfDay(4, 5), new TimeOfDay(23, 55), interval, getJobId());
    }
    @Override
    public final void run() {
        logger.debug("Running upload client job");
        // The dispatcher will not start another run while this is RUNNING. Before the first run
        // the status is null.
        state = JobStatus.RUNNING;
        eventLogProcessor.uploadLogsToServer(new ServiceCallback() {
            @Override
            public final void failure(int code, String msg) {
                logger.error(msg);
                state = JobStatus.PENDING;
            }
            @Override
            public final void success(final Object result) {
                logger.debug("Jobs executed successfully");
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
        return "UploadClientLogsJob";
    }
}
