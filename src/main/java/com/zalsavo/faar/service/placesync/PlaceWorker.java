/*
 * Keeps the organization places in step with the server. fetchOrganizationPlaces gets them through
 * the RestGetWorker, replaces PlaceStore's contents, stamps PlaceEventStore with the fetch time
 * and then answers the caller; getOrganizationPlaces reads the store without a request. As a fix
 * listener, notifyFix starts a fetch once a fix is more than a day past the last fetch, but only
 * while the geofence processor permits location and is runnable. setGeofenceProcessor must be
 * called before such a fix arrives, since notifyFix reads the processor then.
 */
package com.zalsavo.faar.service.placesync;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationFixListener;
import com.zalsavo.faar.service.location.SensorEventDispatcher;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.location.schedule.FixScheduleConfig;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.user.UserDeletionListener;
import com.zalsavo.faar.service.util.Placeholder;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the organization places of the user's applications from the server, stores them and
 * serves them. A fix more than a day after the last fetch fetches them again while monitoring runs.
 */
public class PlaceWorker implements LocationSink, UserDeletionListener, LocationFixListener {
    private static final Logger LOG = LoggerFactory.getLogger(PlaceWorker.class);
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long REFRESH_INTERVAL = 24L * 60 * 60 * 1000;

    private final UrlBuilder urlBuilder;
    private final PlaceEventStore placeEventStore;
    private final PlaceStore placeStore;
    private final RestGetWorker<OrganizationPlace[]> restGetWorker;
    private GeofenceProcessor geofenceProcessor;

    /**
     * The raw RestGetWorker is kept as a worker for OrganizationPlace arrays, hence the silenced
     * unchecked warning.
     */
    @SuppressWarnings("unchecked")
    public PlaceWorker(UrlBuilder urlBuilder, PlaceEventStore placeEventStore, PlaceStore placeStore,
                       FixScheduleConfig scheduleConfig, RestGetWorker restGetWorker,
                       KeyValueStore keyValueStore, Placeholder placeholder) {
        this.urlBuilder = urlBuilder;
        this.placeEventStore = placeEventStore;
        this.placeStore = placeStore;
        this.restGetWorker = restGetWorker;
    }

    @Override
    public void fetchOrganizationPlaces(final ServiceCallback callback) {
        restGetWorker.get(urlBuilder.buildUrlWithUserId("place", "organization"), OrganizationPlace[].class,
                new ServiceCallback<OrganizationPlace[]>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(OrganizationPlace[] places) {
                        List<OrganizationPlace> placeList = Arrays.asList(places);
                        // The store is replaced before the sync time is written and the caller is
                        // answered. The caller's success therefore already finds the new places
                        // through getOrganizationPlaces.
                        placeStore.setPlaces(placeList);
                        // Stamped with the wall clock, not a fix time, and notifyFix later
                        // compares fix times against this value.
                        placeEventStore.setLastSync(System.currentTimeMillis());
                        LOG.debug("Stored {} organization places", placeList.size());
                        callback.success(placeList);
                    }

                    @Override
                    public void failure(int errorCode, String errorMessage) {
                        // A failure leaves both stores untouched, so the next fix past the
                        // interval tries again.
                        callback.failure(errorCode, errorMessage);
                    }
                });
    }

    @Override
    public List<OrganizationPlace> getOrganizationPlaces() {
        return placeStore.getPlaces();
    }

    @Override
    public void setGeofenceProcessor(GeofenceProcessor geofenceProcessor) {
        this.geofenceProcessor = geofenceProcessor;
    }

    public void setSensorEventDispatcher(SensorEventDispatcher sensorEventDispatcher) {
    }

    @Override
    public void notifyFix(LocationFix fix) {
        // The interval must be strictly exceeded: with the last sync at T, a fix at T + 86,400,000
        // fetches nothing and one at T + 86,400,001 fetches. The permission and runnability checks
        // are made only once the interval has passed. Until a fetch succeeds, every such fix
        // starts another fetch.
        if (fix.getTime() - placeEventStore.getLastSync() > REFRESH_INTERVAL
                && geofenceProcessor.isLocationPermitted() && geofenceProcessor.isRunnable()) {
            // The result is not needed here; the fetch's own success path stores the places.
            fetchOrganizationPlaces(new ServiceCallback() {
                @Override
                public void success(Object result) {
                }

                @Override
                public void failure(int errorCode, String errorMessage) {
                    LOG.warn("Organization places not refreshed: {}", errorMessage);
                }
            });
        }
    }

    @Override
    public void userDeleted() {
        // Both the places and the sync time go, so the next qualifying fix fetches again.
        placeStore.clear();
        placeEventStore.clear();
    }
}
