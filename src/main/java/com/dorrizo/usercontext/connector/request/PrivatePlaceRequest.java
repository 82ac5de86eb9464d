/*
 * Wraps PlaceDispatcher's private-place calls for the connector. Each operation first checks
 * location permission, then converts connector Places to PrivatePlaces and passes a
 * ServiceCallback adapter that maps the answer back. Forward relays failures unchanged, so its
 * subclasses supply only success. PlaceCallback maps a single PrivatePlace, while delete and
 * execute use anonymous subclasses. Whether the callback fires during the call or later depends on
 * PlaceDispatcher.
 */
package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.connector.mapper.privateapi.PrivatePlaceMapper;
import com.dorrizo.usercontext.protocol.ContextConnectorError;
import com.dorrizo.usercontext.protocol.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates, updates, deletes and lists the private places, while location is permitted.
 */
public class PrivatePlaceRequest {
    private final PlaceDispatcher placeDispatcher;
    private final GeofenceProcessor geofenceProcessor;
    /**
     * One mapper instance serves both the outer methods and every PlaceCallback.
     */
    private final PrivatePlaceMapper placeMapper = new PrivatePlaceMapper();

    public PrivatePlaceRequest(UserAccount userAccount, PlaceDispatcher placeDispatcher, GeofenceProcessor geofenceProcessor) {
        this.placeDispatcher = placeDispatcher;
        this.geofenceProcessor = geofenceProcessor;
    }

    public void create(Place place, final Callback<Place> callback) {
        if (isPermitted(callback)) {
            placeDispatcher.createPrivatePlace(placeMapper.map(place), new PlaceCallback(callback));
        }
    }

    public void update(Place place, final Callback<Place> callback) {
        if (isPermitted(callback)) {
            placeDispatcher.updatePrivatePlace(placeMapper.map(place), new PlaceCallback(callback));
        }
    }

    public void delete(Long id, final Callback<Void> callback) {
        if (isPermitted(callback)) {
            // The service's Void result is dropped and success(null) is sent, since Void has no
            // other value.
            placeDispatcher.deletePrivatePlace(id, new Forward<Void>(callback) {
                @Override
                public void success(Void result) {
                    callback.success(null);
                }
            });
        }
    }

    public void execute(final Callback<List<Place>> callback) {
        if (isPermitted(callback)) {
            placeDispatcher.fetchPrivatePlaces(new Forward<List<PrivatePlace>>(callback) {
                @Override
                public void success(List<PrivatePlace> privatePlaces) {
                    // Builds a new list in the service's order, so an empty service list yields an
                    // empty list.
                    List<Place> places = new ArrayList<Place>();
                    for (PrivatePlace privatePlace : privatePlaces) {
                        places.add(placeMapper.map(privatePlace));
                    }
                    callback.success(places);
                }
            });
        }
    }

    /**
     * Reports the not-enabled failure itself, so callers only skip the dispatcher call when it
     * returns false. Taking Callback<?> lets all four operations share it.
     */
    private boolean isPermitted(Callback<?> callback) {
        if (geofenceProcessor.isLocationPermitted()) {
            return true;
        }
        callback.failure(ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorCode(), ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorMessage());
        return false;
    }

    /**
     * Passes failures on to the connector callback unchanged.
     */
    private abstract static class Forward<T> implements ServiceCallback<T> {
        /**
         * Typed Callback<?> because only failure is called on it, while subclasses keep their own
         * typed reference for success.
         */
        private final Callback<?> callback;

        Forward(Callback<?> callback) {
            this.callback = callback;
        }

        @Override
        public void failure(int errorCode, String errorMessage) {
            callback.failure(errorCode, errorMessage);
        }
    }

    /**
     * Not static, because success uses the enclosing request's placeMapper.
     */
    private class PlaceCallback extends Forward<PrivatePlace> {
        /**
         * Kept with its Place type for success, since the superclass field allows only failure.
         */
        private final Callback<Place> callback;

        PlaceCallback(Callback<Place> callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public void success(PrivatePlace privatePlace) {
            callback.success(placeMapper.map(privatePlace));
        }
    }
}
