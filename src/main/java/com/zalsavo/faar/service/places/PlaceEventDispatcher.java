/*
 * Each create, update, delete or fetch builds a fresh REST worker on the shared RestCall and a URL
 * under "place" for the current user. Only on success does it write PlaceStorage, tell the place
 * notifier and then answer the caller, in that order. A failure reaches the caller through Forward
 * and leaves storage unchanged. setRestCall must be called before the first of these calls, since
 * every one of them uses restCall and urlBuilder.
 */
package com.zalsavo.faar.service.places;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.NoopListener;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestDeleteWorker;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.rest.privateapi.RestPutWorker;
import com.zalsavo.faar.service.user.UserDeletionListener;
import com.zalsavo.faar.service.user.UserService;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceNotifierImpl;

import java.util.Arrays;
import java.util.List;

/**
 * Server mode: the private places are created, changed, deleted and listed on the server, kept in
 * the storage and each change is told to the place notifier.
 */
public class PlaceEventDispatcher implements PlaceDispatcher, UserDeletionListener {
    private final PlaceStorage placeStorage;
    private final UserContextPlaceNotifierImpl placeNotifier;
    /**
     * Null until setRestCall is called.
     */
    private RestCall restCall;
    private UrlBuilder urlBuilder;

    public PlaceEventDispatcher(PlaceStorage placeStorage, UserService userService,
                                UserContextPlaceNotifierImpl placeNotifier, NoopListener listener) {
        this.placeStorage = placeStorage;
        this.placeNotifier = placeNotifier;
    }

    /**
     * The server the places are kept on; the constructor is not given it.
     */
    public void setRestCall(RestCall restCall, UrlBuilder urlBuilder) {
        this.restCall = restCall;
        this.urlBuilder = urlBuilder;
    }

    @Override
    public List<PrivatePlace> getPrivatePlaces() {
        return placeStorage.getPlaces();
    }

    @Override
    public void setGeofenceProcessor(GeofenceProcessor geofenceProcessor) {
    }

    @Override
    public void createPrivatePlace(PrivatePlace place, final ServiceCallback<PrivatePlace> callback) {
        // The place returned by the server, carrying the id the server gave it, is stored and
        // handed back, not the place that was sent.
        new RestPostWorker<PrivatePlace, PrivatePlace>(restCall).post(urlBuilder.buildUrlWithUserId("place"),
                place, PrivatePlace.class, new Forward<PrivatePlace>(callback) {
                    @Override
                    public void success(PrivatePlace created) {
                        changed(created, callback);
                    }
                });
    }

    @Override
    public void updatePrivatePlace(final PrivatePlace place, final ServiceCallback<PrivatePlace> callback) {
        // The update URL ends in the place's id. The put returns nothing, so on success the place
        // that was sent is what gets stored.
        new RestPutWorker(restCall).put(urlBuilder.buildUrlWithUserId("place", String.valueOf(place.getId())),
                place, new Forward<Void>(callback) {
                    @Override
                    public void success(Void result) {
                        changed(place, callback);
                    }
                });
    }

    @Override
    public void deletePrivatePlace(final Long id, final ServiceCallback<Void> callback) {
        new RestDeleteWorker(restCall).delete(urlBuilder.buildUrlWithUserId("place", String.valueOf(id)),
                new Forward<Void>(callback) {
                    @Override
                    public void success(Void result) {
                        // Storage is updated before the notifier hears of the deletion, and the
                        // notifier before the caller.
                        placeStorage.removePlace(id);
                        placeNotifier.notifyPlaceDeleted(id);
                        callback.success(null);
                    }
                });
    }

    @Override
    public void fetchPrivatePlaces(final ServiceCallback<List<PrivatePlace>> callback) {
        new RestGetWorker<PrivatePlace[]>(restCall).get(urlBuilder.buildUrlWithUserId("place"), PrivatePlace[].class,
                new Forward<PrivatePlace[]>(callback) {
                    @Override
                    public void success(PrivatePlace[] places) {
                        // The fetched array replaces all stored places. Places held locally but
                        // absent on the server are dropped, and no change or delete notice is sent
                        // for them.
                        placeStorage.setPlaces(Arrays.asList(places));
                        // The caller receives the list read back from storage, not the server's
                        // array.
                        callback.success(placeStorage.getPlaces());
                    }
                });
    }

    /**
     * Shared success path of create and update. The put under the place's id replaces any older
     * copy, then the notifier and the caller see the same place.
     */
    private void changed(PrivatePlace place, ServiceCallback<PrivatePlace> callback) {
        placeStorage.putPlace(place);
        placeNotifier.notifyPlaceChanged(place);
        callback.success(place);
    }

    @Override
    public void userDeleted() {
        // Only local storage is cleared; nothing goes to the server or the notifier.
        placeStorage.clear();
    }

    /**
     * Passes a failure on to the caller's callback.
     */
    private abstract static class Forward<T> implements ServiceCallback<T> {
        /**
         * The caller's callback. Its type is left open so that a Forward for one result type can
         * serve a callback of another, as the Void put and delete do for their callers.
         */
        private final ServiceCallback<?> callback;

        Forward(ServiceCallback<?> callback) {
            this.callback = callback;
        }

        @Override
        public void failure(int errorCode, String errorMessage) {
            // The error code and message pass through unchanged. success stays abstract, so each
            // call site decides what to store.
            callback.failure(errorCode, errorMessage);
        }
    }
}
