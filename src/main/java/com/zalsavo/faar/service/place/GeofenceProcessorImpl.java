/*
 * Receives organization-place events through addPlaceEvent and fans each one out in a fixed order.
 * GeofenceStore keeps the event under its place id, the event log gets a client event, the
 * listeners registered through the inherited CallbackRegistry get the event, and the notifier gets
 * the mapped form. getEvents reads the store, and deleting the user empties it.
 */
package com.zalsavo.faar.service.place;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.service.CallbackRegistry;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.LocationRequest;
import com.zalsavo.faar.service.user.UserDeletionListener;
import com.qualcomm.util.callback.Callbacks;
import com.dorrizo.usercontext.connector.mapper.privateapi.PlaceEventMapper;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventNotifierImpl;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the latest event of each organization place, logs each new one and hands it to the
 * listeners and, mapped, to the connector's place-event notifier.
 */
public class GeofenceProcessorImpl extends CallbackRegistry<OrganizationPlaceEvent>
        implements GeofenceDispatcher, UserDeletionListener {
    private static final Logger LOG = LoggerFactory.getLogger(GeofenceProcessorImpl.class);

    /**
     * Joined in front of the event type to name the logged client event, so an event of type X is
     * logged as PLACE_X.
     */
    static final String EVENT_TYPE_PREFIX = "PLACE_";
    /**
     * Attribute key under which the logged client event carries the place id as text.
     */
    static final String PLACE_ID = "PLACE_ID";

    private final GeofenceStore geofenceStore;
    private final EventLogProcessor eventLogProcessor;
    private final UserContextPlaceEventNotifierImpl placeEventNotifier;
    private final PlaceEventMapper placeEventMapper;

    public GeofenceProcessorImpl(GeofenceStore geofenceStore, EventLogProcessor eventLogProcessor,
                                 UserContextPlaceEventNotifierImpl placeEventNotifier,
                                 PlaceEventMapper placeEventMapper) {
        this.geofenceStore = geofenceStore;
        this.eventLogProcessor = eventLogProcessor;
        this.placeEventNotifier = placeEventNotifier;
        this.placeEventMapper = placeEventMapper;
    }

    @Override
    public List<OrganizationPlaceEvent> getEvents() {
        return geofenceStore.getEvents();
    }

    @Override
    public void requestLocation(LocationRequest request, ServiceCallback<LocationRequest> callback) {
        Callbacks.rejectUnsupported(callback);
    }

    @Override
    public void addPlaceEvent(OrganizationPlaceEvent event) {
        LOG.debug("Organization place {} {}", event.getPlaceId(), event.getType());
        // The store is written first, so a listener that calls getEvents while being notified
        // already sees this event. The event also replaces any earlier event of the same place.
        geofenceStore.putEvent(event);

        ClientEvent clientEvent = new ClientEvent();
        clientEvent.setType(EVENT_TYPE_PREFIX + event.getType());
        clientEvent.getAttributes().put(PLACE_ID, String.valueOf(event.getPlaceId()));
        eventLogProcessor.logClientEvent(clientEvent);

        // Listeners hear of the event before the mapped notifier does.
        notifyListeners(event);
        placeEventNotifier.notifyPlaceEvent(placeEventMapper.map(event));
    }

    @Override
    public void userDeleted() {
        // Only the stored events are dropped; registered listeners stay.
        geofenceStore.clear();
    }
}
