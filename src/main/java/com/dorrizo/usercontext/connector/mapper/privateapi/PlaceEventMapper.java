/*
 * Turns a service place event into a connector PlaceEvent by copying its type and time and
 * resolving its place id against the current place lists. Organization events are resolved in
 * LocationSink's organization places and mapped with the static PlaceMapper. Every other event is
 * resolved in PlaceDispatcher's private places and mapped with PrivatePlaceMapper. Both lists are
 * read on every call, so a result reflects their state at that moment.
 */
package com.dorrizo.usercontext.connector.mapper.privateapi;

import com.zalsavo.faar.protocol.BasePlaceEvent;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.dorrizo.usercontext.connector.mapper.PlaceMapper;
import com.dorrizo.usercontext.protocol.PlaceEvent;

/**
 * Maps place events to the connector API's place events, with the place looked up by id among the
 * organization places or the private places.
 */
public class PlaceEventMapper {
    private final LocationSink organizationPlaces;
    private final PlaceDispatcher privatePlaces;
    private final PrivatePlaceMapper privatePlaceMapper;

    public PlaceEventMapper(LocationSink organizationPlaces, PlaceDispatcher privatePlaces,
                            PlaceMapper placeMapper, PrivatePlaceMapper privatePlaceMapper) {
        this.organizationPlaces = organizationPlaces;
        this.privatePlaces = privatePlaces;
        this.privatePlaceMapper = privatePlaceMapper;
    }

    /**
     * The place stays null when it is no longer known.
     */
    public PlaceEvent map(BasePlaceEvent event) {
        PlaceEvent placeEvent = new PlaceEvent();
        placeEvent.setType(event.getType());
        placeEvent.setTime(event.getTime());
        // Any event that is not an OrganizationPlaceEvent, PrivatePlaceEvent included, is resolved
        // among the private places. Neither scan stops at a match: if two places in a list both
        // have id 7, the later one is the one set.
        if (event instanceof OrganizationPlaceEvent) {
            for (OrganizationPlace place : organizationPlaces.getOrganizationPlaces()) {
                if (place.getId().equals(event.getPlaceId())) {
                    placeEvent.setPlace(PlaceMapper.map(place));
                }
            }
        } else {
            for (PrivatePlace place : privatePlaces.getPrivatePlaces()) {
                if (place.getId().equals(event.getPlaceId())) {
                    placeEvent.setPlace(privatePlaceMapper.map(place));
                }
            }
        }
        return placeEvent;
    }
}
