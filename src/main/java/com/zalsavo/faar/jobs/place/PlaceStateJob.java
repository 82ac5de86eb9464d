/*
 * Reports the organization places the user is currently at, and handles the publish result through
 * a retry tracker and a throttle helper. Unlike the windowed daily jobs, it asks the throttle
 * helper to schedule it with a 30-day interval, and it counts as due whenever asked. A failed
 * publish clears the stored last-run time and hands the job to the retry tracker with its retry
 * policy. A successful publish cancels pending retries and records the run with the throttle
 * helper.
 */
package com.zalsavo.faar.jobs.place;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.jobs.JobStatus;
import com.zalsavo.faar.jobs.retry.RetryPolicy;
import com.zalsavo.faar.jobs.retry.RetryScheduler;
import com.zalsavo.faar.jobs.retry.ThrottleHelper;
import com.zalsavo.faar.jobs.impl.BaseJob;
import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.OrganizationPlaceEvents;
import com.zalsavo.faar.protocol.PlaceEventType;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.place.PlaceEventsPublisher;
import com.zalsavo.faar.service.util.TimeUtil;

import java.util.List;

public final class PlaceStateJob extends BaseJob {
    /**
     * 30 days is 2,592,000,000 ms; the 30L keeps the product in long arithmetic from the first
     * step.
     */
    private final static Long interval = (30L * 24 * 60 * 60 * 1000);
    private GeofenceDispatcher geofenceDispatcher;
    private PlaceEventsPublisher placeUploader;
    RetryScheduler placeTracker;
    RetryPolicy placeRetry;
    ThrottleHelper placeScheduler;
    public PlaceStateJob(final JobScheduler scheduler, GeofenceDispatcher geofenceDispatcher, PlaceEventsPublisher publisher, RetryScheduler tracker, RetryPolicy retryPolicy, ThrottleHelper placeScheduler, KeyValueStore store, TimeUtil util) {
        super(interval, scheduler, store, util);
        this.geofenceDispatcher = geofenceDispatcher;
        placeUploader = publisher;
        this.placeTracker = tracker;
        this.placeRetry = retryPolicy;
        this.placeScheduler = placeScheduler;
        placeScheduler.scheduleIfDue("PlaceStateJob", getJobId(), interval);
    }
    @Override
    public final boolean isDue() {
        return true;
    }
    @Override
    public final void run() {
        List<OrganizationPlaceEvent> events = geofenceDispatcher.getEvents();
        OrganizationPlaceEvents placeEvents = new OrganizationPlaceEvents();
        // Only the places the user is currently at are reported
        for (final OrganizationPlaceEvent placeEvent : events) {
            if (PlaceEventType.AT.name().equals(placeEvent.getType())) {
                placeEvents.getOrganizationPlaceEvents().add(placeEvent);
            }
        }
        placeUploader.publish(placeEvents, new ServiceCallback() {
            @Override
            public final void failure(int code, String msg) {
                // Writes 0 as the last run to the key-value store, the same value a job that never
                // ran reports.
                setLastRun(0);
                placeTracker.reschedule(getName(), placeRetry);
            }
            @Override
            public final void success(Object result) {
                placeTracker.cancel(getName());
                placeScheduler.markExecuted(getName());
            }
        });
    }
    @Override
    public final String getName() {
        return "PlaceStateJob";
    }
    @Override
    public final JobStatus getStatus() {
        // Null is never RUNNING, so the dispatcher's running check never holds this job back.
        return null;
    }
}
