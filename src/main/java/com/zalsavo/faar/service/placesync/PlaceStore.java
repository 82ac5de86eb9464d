/*
 * Keeps the fetched organization places in a ProcessorCache keyed by id as text. setPlaces swaps
 * the whole set, and getPlaces returns a new list.
 */
package com.zalsavo.faar.service.placesync;

import android.content.Context;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The organization places last fetched, kept across restarts.
 */
public class PlaceStore extends ProcessorCache<OrganizationPlace> {

    public PlaceStore(Context context) {
        super(context, "com.zalsavo.faar.service.placesync.OrganizationPlace", OrganizationPlace.class);
    }

    public List<OrganizationPlace> getPlaces() {
        return new ArrayList<OrganizationPlace>(getAll());
    }

    /**
     * Replaces the stored places.
     */
    public void setPlaces(List<OrganizationPlace> places) {
        // Clearing first means places dropped by the server vanish. An empty list empties the
        // store, and two places with one id leave only the later one.
        getCache().clear();
        for (OrganizationPlace place : places) {
            getCache().put(String.valueOf(place.getId()), place);
        }
    }

    public void clear() {
        getCache().clear();
    }
}
