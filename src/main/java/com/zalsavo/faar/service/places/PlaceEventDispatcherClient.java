/*
 * Manages private places in PlaceStorage alone. Every method runs on the calling thread and
 * answers its callback before returning, never with a failure. New places get ids computed from
 * those already stored.
 */
package com.zalsavo.faar.service.places;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.NoopListener;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;

import java.util.List;

/**
 * Client mode: the private places are kept on the device only, numbered here.
 */
public class PlaceEventDispatcherClient implements PlaceDispatcher {
    private final PlaceStorage placeStorage;

    public PlaceEventDispatcherClient(PlaceStorage placeStorage, NoopListener listener) {
        this.placeStorage = placeStorage;
    }

    @Override
    public List<PrivatePlace> getPrivatePlaces() {
        return placeStorage.getPlaces();
    }

    @Override
    public void setGeofenceProcessor(GeofenceProcessor geofenceProcessor) {
    }

    @Override
    public synchronized void createPrivatePlace(PrivatePlace place, ServiceCallback<PrivatePlace> callback) {
        // Ids start at 1 and go one past the highest stored id: stored ids 3 and 7 give 8, and an
        // empty store gives 1. The method is synchronized, so two creates on this object can't
        // pick the same id.
        long id = 1;
        for (PrivatePlace stored : placeStorage.getPlaces()) {
            id = Math.max(id, stored.getId() + 1);
        }
        place.setId(id);
        placeStorage.putPlace(place);
        callback.success(place);
    }

    @Override
    public void updatePrivatePlace(PrivatePlace place, ServiceCallback<PrivatePlace> callback) {
        // The place is stored under its own id, so an unknown id adds a new place rather than
        // failing.
        placeStorage.putPlace(place);
        callback.success(place);
    }

    @Override
    public void deletePrivatePlace(Long id, ServiceCallback<Void> callback) {
        placeStorage.removePlace(id);
        // Success is reported whether or not a place with that id was stored.
        callback.success(null);
    }

    @Override
    public void fetchPrivatePlaces(ServiceCallback<List<PrivatePlace>> callback) {
        callback.success(placeStorage.getPlaces());
    }
}
