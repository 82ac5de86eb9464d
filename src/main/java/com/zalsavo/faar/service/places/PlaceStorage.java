/*
 * Keeps private places in a ProcessorCache keyed by their id as text. putPlace and removePlace
 * both build the key with String.valueOf, so they address the same entry.
 */
package com.zalsavo.faar.service.places;

import android.content.Context;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's private places, kept across restarts.
 */
public class PlaceStorage extends ProcessorCache<PrivatePlace> {

    public PlaceStorage(Context context) {
        super(context, "com.zalsavo.faar.service.places.PrivatePlace", PrivatePlace.class);
    }

    public List<PrivatePlace> getPlaces() {
        // A new list each call, so callers may change it freely.
        return new ArrayList<PrivatePlace>(getAll());
    }

    public void putPlace(PrivatePlace place) {
        getCache().put(String.valueOf(place.getId()), place);
    }

    public void removePlace(Long id) {
        remove(String.valueOf(id));
    }

    /**
     * Replaces the stored places.
     */
    public void setPlaces(List<PrivatePlace> places) {
        // The store is cleared first, so places missing from the list are gone. If the list holds
        // two places with one id, the later one stays.
        getCache().clear();
        for (PrivatePlace place : places) {
            putPlace(place);
        }
    }

    public void clear() {
        getCache().clear();
    }
}
