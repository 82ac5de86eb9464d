/*
 * Extends the device-only sink. addPlaceEvent first does the local steps (storing, logging and
 * notifying), then posts the same event to the server. A failed post is only logged: the event
 * stays stored locally, and this class does not post it again.
 */
package com.zalsavo.faar.service.places.sink;

import android.content.Context;

import com.zalsavo.faar.protocol.PrivatePlaceEvent;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.dorrizo.usercontext.connector.mapper.privateapi.PlaceEventMapper;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventNotifierImpl;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server mode: also posts each private-place event to the server.
 */
public class RemotePlaceEventsSink extends LocalPlaceEventsSink {
    private static final Logger LOG = LoggerFactory.getLogger(RemotePlaceEventsSink.class);

    private final RestPostWorker<PrivatePlaceEvent, Void> postWorker;
    private final UrlBuilder urlBuilder;

    public RemotePlaceEventsSink(Context context, EventLogProcessor eventLogProcessor,
                                 UserContextPlaceEventNotifierImpl placeEventNotifier,
                                 PlaceEventMapper placeEventMapper, RestCall restCall, UrlBuilder urlBuilder) {
        super(context, eventLogProcessor, placeEventNotifier, placeEventMapper);
        this.postWorker = new RestPostWorker<PrivatePlaceEvent, Void>(restCall);
        this.urlBuilder = urlBuilder;
    }

    @Override
    public void addPlaceEvent(final PrivatePlaceEvent event) {
        // Runs before the post, so the local record and the notice never depend on the server's
        // answer.
        super.addPlaceEvent(event);
        // Posted to the user's URL built from the segments "place" and "event". The response is
        // typed Void, so success has nothing to do.
        postWorker.post(urlBuilder.buildUrlWithUserId("place", "event"), event, Void.class,
                new ServiceCallback<Void>() {
                    @Override
                    public void success(Void result) {
                    }

                    @Override
                    public void failure(int errorCode, String errorMessage) {
                        // Only the place id and the message are logged. The error code is dropped,
                        // and no retry is scheduled.
                        LOG.warn("Private place event {} not posted: {}", event.getPlaceId(), errorMessage);
                    }
                });
    }
}
