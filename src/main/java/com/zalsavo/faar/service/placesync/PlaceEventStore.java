/*
 * Holds a single timestamp under the key lastSync in a ProcessorCache. PlaceWorker sets it after
 * each successful fetch and compares fix times against it.
 */
package com.zalsavo.faar.service.placesync;

import android.content.Context;

import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;

/**
 * When the organization places were last fetched, kept across restarts.
 */
public class PlaceEventStore extends ProcessorCache<Long> {
    private static final String LAST_SYNC = "lastSync";

    public PlaceEventStore(Context context) {
        super(context, "com.zalsavo.faar.service.placesync.PlaceSync", Long.class);
    }

    /**
     * 0 when the places were never fetched.
     */
    public long getLastSync() {
        Long time = getCache().get(LAST_SYNC);
        // Returning 0 makes any later fix time look more than a day past the last fetch, so the
        // first fix triggers a fetch.
        return time == null ? 0 : time;
    }

    public void setLastSync(long time) {
        getCache().put(LAST_SYNC, time);
    }

    public void clear() {
        // After clearing, getLastSync returns 0 again.
        getCache().clear();
    }
}
