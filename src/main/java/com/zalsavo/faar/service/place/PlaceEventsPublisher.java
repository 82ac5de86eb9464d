/*
 * Listens for organization-place events and runs the job set through setPlaceStateJob on each one.
 * publish sends a batch of events to the server through a RestPostWorker and passes the outcome to
 * the given callback. The job must be set before events arrive: events seen while it is null start
 * nothing.
 */
package com.zalsavo.faar.service.place;

import com.zalsavo.faar.jobs.Job;
import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.OrganizationPlaceEvents;
import com.zalsavo.faar.service.RunnerListener;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.UserContextProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the organization-place events of the user's application to the server. Each new event
 * runs the PlaceStateJob, which publishes the current events and retries when that fails.
 */
public class PlaceEventsPublisher implements RunnerListener<OrganizationPlaceEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(PlaceEventsPublisher.class);

    private final UrlBuilder urlBuilder;
    private final UserAccount userAccount;
    private final RestPostWorker<OrganizationPlaceEvents, Void> postWorker;
    /**
     * Set after construction; null until setPlaceStateJob is called.
     */
    private Job placeStateJob;

    public PlaceEventsPublisher(UrlBuilder urlBuilder, UserAccount userAccount,
                                UserContextProperties properties, RestCall restCall) {
        this.urlBuilder = urlBuilder;
        this.userAccount = userAccount;
        this.postWorker = new RestPostWorker<OrganizationPlaceEvents, Void>(restCall);
    }

    public void setPlaceStateJob(Job placeStateJob) {
        this.placeStateJob = placeStateJob;
    }

    public void publish(OrganizationPlaceEvents events, ServiceCallback callback) {
        LOG.debug("Publishing {} place events", events.getOrganizationPlaceEvents().size());
        // The URL is built with the user id plus the segments "application", the application id as
        // text and "placeevents". The response is typed Void, so success carries no data.
        postWorker.post(urlBuilder.buildUrlWithUserId("application",
                String.valueOf(userAccount.getApplicationId()), "placeevents"), events, Void.class, callback);
    }

    @Override
    public void onEvent(OrganizationPlaceEvent event) {
        if (placeStateJob != null) {
            // The job runs once for every event, so a burst of events causes a burst of runs. The
            // event itself is not passed to it.
            placeStateJob.run();
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void userDeleted() {
    }
}
