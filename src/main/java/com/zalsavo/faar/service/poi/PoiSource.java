/*
 * PoiSyncManager implements this; on success the callback receives the uploaded list.
 */
package com.zalsavo.faar.service.poi;

import com.zalsavo.faar.service.ServiceCallback;

/**
 * Uploads the private points of interest.
 */
public interface PoiSource {
    void uploadPpois(ServiceCallback callback);
}
