/*
 * Changes carry the full service PrivatePlace, while deletions carry only its id.
 */
package com.dorrizo.usercontext.internal.place.privateapi;

import com.zalsavo.faar.protocol.PrivatePlace;

/**
 * Told when a private place is created or changed, or deleted.
 */
public interface UserContextPlaceListener {
    void notifyPlaceChanged(PrivatePlace placeChanged);

    void notifyPlaceDeleted(Long id);
}
