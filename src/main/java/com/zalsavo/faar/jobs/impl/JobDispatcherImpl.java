/*
 * Keeps the registered jobs by name and a queue of names waiting to run, and starts queued jobs
 * through executors from the factory. Run requests add a name to the queue and trigger a pass, and
 * battery updates trigger a pass when charging begins. A name leaves the queue once its job is
 * started, or when no job with that name is registered. Jobs that need power, or are still
 * RUNNING, stay queued for a later pass.
 */
package com.zalsavo.faar.jobs.impl;

import com.zalsavo.faar.jobs.Job;
import com.zalsavo.faar.jobs.JobManager;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.executor.JobExecutorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobDispatcherImpl implements JobManager {
    private final Map<String, Job> jobsByName;
    private final List<String> pendingQueue = new ArrayList<String>();
    private final JobExecutorFactory executorFactory;
    private final static Logger logger = LoggerFactory.getLogger(JobDispatcherImpl.class);
    private boolean batteryPlugged;

    public JobDispatcherImpl(final JobExecutorFactory executorFactory) {
        this.executorFactory = executorFactory;
        jobsByName = new HashMap<String, Job>();
    }
    @Override
    public final void submit(Job job) {
        logger.debug("Adding job: " + job.getName());
        // A job submitted under an existing name replaces the earlier one.
        jobsByName.put(job.getName(), job);
    }
    @Override
    public final void setBatteryPlugged(boolean plugged) {
        logger.trace("Battery status updated to: {}", plugged);
        boolean oldState = batteryPlugged;
        batteryPlugged = plugged;
        // Queued jobs get another chance once the phone is plugged in
        if (!oldState && batteryPlugged) {
            runPendingJobs();
        }
    }
    @Override
    public final void requestRun(String jobName) {
        logger.trace("Adding execute {} job request to queue", jobName);
        synchronized (pendingQueue) {
            // Repeated requests for a name that is already waiting collapse into one queue entry.
            if (!pendingQueue.contains(jobName)) {
                pendingQueue.add(jobName);
            }
        }
        runPendingJobs();
    }
    private void runPendingJobs() {
        // Iterates over a copy because runJob and the unknown-name branch remove entries from the
        // queue during the loop.
        List<String> jobsToExecute = new ArrayList<String>(pendingQueue);
        for (String jobName : jobsToExecute) {
            Job job;
            if ((job = jobsByName.get(jobName)) != null) {
                logger.trace("Found the JOB {} from hashmap", jobName);
                logger.debug("Job {} phone to be plugged-in", (!job.requiresPower() ? "does not require" : "requires"));
                logger.debug("Phone {} plugged-in state", batteryPlugged ? "is" : "is not");
                // On power every queued job runs, off power only the jobs that don't require it.
                if (batteryPlugged) {
                    logger.debug("Starting job {}. Phone IS plugged in.", job.getName());
                    runJob(job);
                } else if (!job.requiresPower()) {
                    logger.debug("Starting job {}.", job.getName());
                    runJob(job);
                } else {
                    logger.debug("Not running job {}. Phone not plugged in.", job.getName());
                }
            } else {
                logger.error("Job {} does not exist", jobName);

                pendingQueue.remove(jobName);
            }
        }
    }

    private void runJob(Job job) {
        JobStatus state = job.getStatus();
        // A job still RUNNING stays queued, so it is tried again on the next request or plug-in. A
        // null status counts as not running.
        if (state != JobStatus.RUNNING) {
            executorFactory.create().execute(job);
            logger.debug("Job {} running", job.getName());
            synchronized (pendingQueue) {
                pendingQueue.remove(job.getName());
                logger.debug("Removing job {} from queue", job.getName());
            }
        }
    }
    @Override
    public final void stop() {
        // reset cancels each job's alarm. Names still in the queue then find no job on the next
        // pass and are dropped.
        for (Job job : jobsByName.values()) {
            job.reset();
        }
        jobsByName.clear();
    }
}
