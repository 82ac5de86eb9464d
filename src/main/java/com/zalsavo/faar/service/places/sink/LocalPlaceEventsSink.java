/*
 * Records private-place events in a ProcessorCache keyed by place id, so each place keeps only its
 * latest event. Every new event is stored, logged as a client event and passed, mapped, to the
 * place-event notifier, in that order. Deleting the user clears the stored events.
 * RemotePlaceEventsSink builds on addPlaceEvent to post each event as well.
 */
package com.zalsavo.faar.service.places.sink;

import android.content.Context;

import com.zalsavo.faar.protocol.PrivatePlaceEvent;
import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;
import com.zalsavo.faar.service.user.UserDeletionListener;
import com.dorrizo.usercontext.connector.mapper.privateapi.PlaceEventMapper;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventNotifierImpl;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest event of each private place on the device, logs each new one and tells the
 * connector's place-event notifier.
 */
public class LocalPlaceEventsSink extends ProcessorCache<PrivatePlaceEvent> implements PlaceEventsSink,
        UserDeletionListener {
    private final EventLogProcessor eventLogProcessor;
    private final UserContextPlaceEventNotifierImpl placeEventNotifier;
    private final PlaceEventMapper placeEventMapper;

    public LocalPlaceEventsSink(Context context, EventLogProcessor eventLogProcessor,
                                UserContextPlaceEventNotifierImpl placeEventNotifier,
                                PlaceEventMapper placeEventMapper) {
        super(context, "com.zalsavo.faar.service.places.PrivatePlaceEvent", PrivatePlaceEvent.class);
        this.eventLogProcessor = eventLogProcessor;
        this.placeEventNotifier = placeEventNotifier;
        this.placeEventMapper = placeEventMapper;
    }

    @Override
    public List<PrivatePlaceEvent> getPrivatePlaceEvents() {
        return new ArrayList<PrivatePlaceEvent>(getAll());
    }

    @Override
    public void addPlaceEvent(PrivatePlaceEvent event) {
        // The event is stored before it is logged and notified, so anything notified that reads
        // getPrivatePlaceEvents already sees it. It replaces the earlier event of the same place.
        getCache().put(String.valueOf(event.getPlaceId()), event);
        ClientEvent clientEvent = new ClientEvent();
        // An event of type X is logged as PRIVATE_PLACE_X, which keeps it apart from the PLACE_X
        // type used for organization places.
        clientEvent.setType("PRIVATE_PLACE_" + event.getType());
        clientEvent.getAttributes().put("PLACE_ID", String.valueOf(event.getPlaceId()));
        eventLogProcessor.logClientEvent(clientEvent);
        // No listeners are told here, unlike on the organization-place path; the notifier is the
        // only receiver.
        placeEventNotifier.notifyPlaceEvent(placeEventMapper.map(event));
    }

    @Override
    public void userDeleted() {
        // Only the cached events go; nothing is sent elsewhere.
        getCache().clear();
    }
}
