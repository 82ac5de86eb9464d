/*
 * Copies id, name, latitude, longitude and radius from an OrganizationPlace into a new connector
 * Place. The method is static, so callers need no instance.
 */
package com.dorrizo.usercontext.connector.mapper;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.dorrizo.usercontext.protocol.Place;

/**
 * Maps organization places to the connector API's places.
 */
public class PlaceMapper {

    /**
     * Only these five fields are set, and any other Place field keeps its default.
     */
    public static Place map(OrganizationPlace organizationPlace) {
        Place place = new Place();
        place.setId(organizationPlace.getId());
        place.setName(organizationPlace.getName());
        place.setLatitude(organizationPlace.getLatitude());
        place.setLongitude(organizationPlace.getLongitude());
        place.setRadius(organizationPlace.getRadius());
        return place;
    }
}
