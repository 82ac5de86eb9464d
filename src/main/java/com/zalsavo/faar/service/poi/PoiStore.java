/*
 * Stores points in the inherited ProcessorCache under a fixed name, keyed by each point's id
 * turned into a string.
 */
package com.zalsavo.faar.service.poi;

import android.content.Context;

import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;

import java.util.ArrayList;
import java.util.List;

/**
 * The private points of interest last uploaded, kept across restarts.
 */
public class PoiStore extends ProcessorCache<PrivatePointOfInterest> {

    public PoiStore(Context context) {
        super(context, "com.zalsavo.faar.service.poi.PrivatePointOfInterest", PrivatePointOfInterest.class);
    }

    public List<PrivatePointOfInterest> getPoints() {
        // Copies getAll, so a caller may change the returned list without touching the store.
        return new ArrayList<PrivatePointOfInterest>(getAll());
    }

    /**
     * Replaces the stored points.
     */
    public void setPoints(List<PrivatePointOfInterest> points) {
        // The store is cleared first, so points missing from the new list disappear. An empty list
        // empties the store, and of two points with the same id the later one stays.
        getCache().clear();
        for (PrivatePointOfInterest point : points) {
            getCache().put(String.valueOf(point.getId()), point);
        }
    }

    public void clear() {
        getCache().clear();
    }
}
