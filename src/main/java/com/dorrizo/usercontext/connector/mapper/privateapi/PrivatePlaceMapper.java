/*
 * Two overloads copy the same five fields (id, name, latitude, longitude and radius) in opposite
 * directions, so a round trip keeps them.
 */
package com.dorrizo.usercontext.connector.mapper.privateapi;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.dorrizo.usercontext.protocol.Place;

/**
 * Maps private places to the connector API's places and back.
 */
public class PrivatePlaceMapper {

    public Place map(PrivatePlace privatePlace) {
        Place place = new Place();
        place.setId(privatePlace.getId());
        place.setName(privatePlace.getName());
        place.setLatitude(privatePlace.getLatitude());
        place.setLongitude(privatePlace.getLongitude());
        place.setRadius(privatePlace.getRadius());
        return place;
    }

    /**
     * PrivatePlaceRequest uses this before create and update, and only these five fields are set
     * on the new PrivatePlace.
     */
    public PrivatePlace map(Place place) {
        PrivatePlace privatePlace = new PrivatePlace();
        privatePlace.setId(place.getId());
        privatePlace.setName(place.getName());
        privatePlace.setLatitude(place.getLatitude());
        privatePlace.setLongitude(place.getLongitude());
        privatePlace.setRadius(place.getRadius());
        return privatePlace;
    }
}
