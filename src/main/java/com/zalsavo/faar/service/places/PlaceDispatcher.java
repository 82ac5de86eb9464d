/*
 * Contract for managing private places. PlaceEventDispatcher goes through the server, and
 * PlaceEventDispatcherClient works on the device alone. Both answer through the given callback and
 * read from PlaceStorage.
 */
package com.zalsavo.faar.service.places;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;

import java.util.List;

/**
 * Source of the private places, and their create, update, delete and listing.
 */
public interface PlaceDispatcher {
    List<PrivatePlace> getPrivatePlaces();

    void setGeofenceProcessor(GeofenceProcessor geofenceProcessor);

    void createPrivatePlace(PrivatePlace place, ServiceCallback<PrivatePlace> callback);

    void updatePrivatePlace(PrivatePlace place, ServiceCallback<PrivatePlace> callback);

    /**
     * Both implementations report success with null.
     */
    void deletePrivatePlace(Long id, ServiceCallback<Void> callback);

    void fetchPrivatePlaces(ServiceCallback<List<PrivatePlace>> callback);
}
