/*
 * Picks the sink from a mode string and wires it. Both kinds share the log processor, notifier and
 * mapper given here, and the server kind also gets the RestCall and its own URL builder. Whatever
 * is built is registered with the user service before it is returned, and each call builds and
 * registers a new sink.
 */
package com.zalsavo.faar.service.places.sink;

import android.content.Context;

import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.connector.mapper.privateapi.PlaceEventMapper;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventNotifierImpl;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

/**
 * Creates the private-place event sink of the client mode: kept on the device ("client") or also
 * posted to the server ("server"). The sink forgets its events when the user is deleted.
 */
public class PlaceEventsSinkFactory {
    private final Context context;
    private final RestCall restCall;
    private final UserService userService;
    private final EventLogProcessor eventLogProcessor;
    private final UserContextPlaceEventNotifierImpl placeEventNotifier;
    private final PlaceEventMapper placeEventMapper;

    public PlaceEventsSinkFactory(Context context, PlaceDispatcher placeDispatcher, RestCall restCall,
                                  UserService userService, EventLogProcessor eventLogProcessor,
                                  UserContextPlaceEventNotifierImpl placeEventNotifier,
                                  PlaceEventMapper placeEventMapper) {
        this.context = context;
        this.restCall = restCall;
        this.userService = userService;
        this.eventLogProcessor = eventLogProcessor;
        this.placeEventNotifier = placeEventNotifier;
        this.placeEventMapper = placeEventMapper;
    }

    public PlaceEventsSink create(String clientMode) {
        LocalPlaceEventsSink sink;
        // The literal comes first, so a null mode falls through to the exception rather than
        // throwing a NullPointerException here.
        if ("server".equals(clientMode)) {
            // The remote sink's URL builder is made here from the base service URL of a fresh
            // UserContextProperties and given the user service. It is not shared with other
            // classes.
            UrlBuilder urlBuilder = new UrlBuilder(new UserContextProperties(context).getBaseServiceUrl());
            urlBuilder.setUserProcessor(userService);
            sink = new RemotePlaceEventsSink(context, eventLogProcessor, placeEventNotifier, placeEventMapper,
                    restCall, urlBuilder);
        } else if ("client".equals(clientMode)) {
            sink = new LocalPlaceEventsSink(context, eventLogProcessor, placeEventNotifier, placeEventMapper);
        } else {
            // Thrown for any other string, including null and case variants such as "Server".
            throw new IllegalArgumentException("Unknown client mode: " + clientMode);
        }
        // Registration happens for both kinds, so deleting the user clears the sink's cached
        // events through userDeleted.
        userService.addUserListener(sink);
        return sink;
    }
}
