/*
 * Persists organization-place events in a ProcessorCache keyed by the place id as text, so only
 * the latest event of each place remains.
 */
package com.zalsavo.faar.service.place;

import android.content.Context;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The latest event of each organization place, kept across restarts.
 */
public class GeofenceStore extends ProcessorCache<OrganizationPlaceEvent> {

    public GeofenceStore(Context context) {
        super(context, "com.zalsavo.faar.service.place.OrganizationPlaceEvent", OrganizationPlaceEvent.class);
    }

    public void putEvent(OrganizationPlaceEvent event) {
        // The key is String.valueOf of the place id, so a second event for the same place
        // overwrites the first.
        getCache().put(String.valueOf(event.getPlaceId()), event);
    }

    public List<OrganizationPlaceEvent> getEvents() {
        // Returns a new list, so callers can change it without touching the cache.
        return new ArrayList<OrganizationPlaceEvent>(getAll());
    }

    public void clear() {
        getCache().clear();
    }
}
