/*
 * Shared base for scheduled jobs. It holds the repeat interval, the scheduler used to cancel the
 * job's alarm, a per-instance id, and the last-run time, which is kept in the key-value store
 * under the job's name. Subclasses supply the name, status and run logic, and may override the due
 * and power rules.
 */
package com.zalsavo.faar.jobs.impl;

import com.zalsavo.faar.jobs.Job;
import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.util.ServiceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJob implements Job {
    private final JobScheduler scheduler;
    private final Long interval;
    private Long lastRun;
    private static int instanceCounter = 0;
    private int jobId;
    private static final Logger logger = LoggerFactory.getLogger(BaseJob.class);
    private final KeyValueStore store;

    public BaseJob(Long interval, JobScheduler scheduler, KeyValueStore store, ServiceContext util) {
        this.interval = interval;
        this.scheduler = scheduler;
        synchronized (getClass()) {
            // Ids come from a static counter, so they count up from 0 in the order job objects are
            // created in the process.
            jobId = instanceCounter++;
        }
        this.store = store;
    }
    public final long getLastRun() {
        // Loaded lazily on the first call. A missing stored value becomes 0, which makes the
        // elapsed time huge and the job due.
        if (lastRun == null) {
            lastRun = store.get(lastRunKey());
            logger.debug("{} last run @ {}", getName(), lastRun);
            if (lastRun == null) {
                lastRun = 0L;
            }
        }
        return lastRun;
    }
    @Override
    public final void setLastRun(long lastRunTime) {
        lastRun = lastRunTime;
        store.put(lastRunKey(), lastRunTime);
    }
    // Due once more than 27 hours have passed since the last run
    @Override
    public boolean isDue() {
        long elapsed = System.currentTimeMillis() - getLastRun();
        // 27 hours is 97,200,000 ms.
        if (elapsed > (27 * 60 * 60 * 1000L)) {
            return true;
        }
        return false;
    }
    private String lastRunKey() {
        StringBuilder key = new StringBuilder();
        key.append(getName());
        key.append("_LAST_RUN");
        return key.toString();
    }
    public final long getInterval() {
        return interval;
    }
    public final int getJobId() {
        return jobId;
    }
    @Override
    public final void reset() {
        // Cancels only the alarm registered under this job's name; the stored last-run time is
        // kept.
        scheduler.cancel(getName());
    }
    @Override
    public boolean requiresPower() {
        return false;
    }
}
