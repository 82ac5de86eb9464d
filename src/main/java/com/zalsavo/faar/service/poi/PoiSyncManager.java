/*
 * Reads the private points of interest from the beacon processor and posts them to the user's
 * "ppoi" resource. Only after the server accepts them does it replace the PoiStore contents and
 * hand the same list to the caller. A read failure never reaches the network; it is reported at
 * once. The deletion listener, handed out by getUserListener, empties the store and asks the
 * points-of-interest plugin of denaliConnection to delete its data.
 */
package com.zalsavo.faar.service.poi;

import com.qlabs.beacon.BeaconProcessor;
import com.qualcomm.denali.cxsinterface.PointsOfInterestQueryInterface;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.user.UserDeletionListener;
import com.zalsavo.faar.service.util.Placeholder;
import com.zalsavo.gojira.denali.DenaliConnection;
import com.zalsavo.gojira.engine.source.denali.DenaliAdapter;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the private points of interest the context engine learnt and keeps the uploaded ones.
 * Deleting the user drops them here and in the context engine.
 */
public class PoiSyncManager implements PoiSource {
    private static final Logger LOG = LoggerFactory.getLogger(PoiSyncManager.class);

    private final BeaconProcessor beaconProcessor;
    private final PoiStore poiStore;
    /**
     * Typed for an array body and a Void response, so success carries no data of its own.
     */
    private final RestPostWorker<PrivatePointOfInterest[], Void> postWorker;
    private final UrlBuilder urlBuilder;
    private final DenaliConnection denaliConnection;

    /**
     * Clears the local store first, so it is emptied even when the plugin lookup, the cast or
     * deleteData fails. Any exception there is logged and not rethrown.
     */
    private final UserDeletionListener userListener = new UserDeletionListener() {
        @Override
        public void userDeleted() {
            poiStore.clear();
            try {
                ((PointsOfInterestQueryInterface) denaliConnection.getService()
                        .getPlugin(DenaliAdapter.POINTS_OF_INTEREST)).deleteData();
            } catch (Exception e) {
                LOG.warn("Points of interest not deleted from the context engine", e);
            }
        }
    };

    /**
     * restCall is not kept; it is wrapped in the RestPostWorker that uploadPpois posts through.
     */
    public PoiSyncManager(BeaconProcessor beaconProcessor, PoiStore poiStore, RestCall restCall,
                          UrlBuilder urlBuilder, KeyValueStore keyValueStore, Placeholder placeholder,
                          DenaliConnection denaliConnection) {
        this.beaconProcessor = beaconProcessor;
        this.poiStore = poiStore;
        this.postWorker = new RestPostWorker<PrivatePointOfInterest[], Void>(restCall);
        this.urlBuilder = urlBuilder;
        this.denaliConnection = denaliConnection;
    }

    /**
     * Always returns the one listener built with this manager; this class never registers it
     * anywhere.
     */
    public UserDeletionListener getUserListener() {
        return userListener;
    }

    @Override
    public void uploadPpois(final ServiceCallback callback) {
        // Final so the success callback below can store and return exactly the list that was
        // posted.
        final List<PrivatePointOfInterest> points;
        try {
            points = beaconProcessor.getPrivatePointsOfInterest();
        } catch (Exception e) {
            LOG.error("Points of interest not read", e);
            callback.failure(10001, e.getMessage());
            return;
        }
        // The list becomes an array because the worker's body type is PrivatePointOfInterest[]; an
        // empty list posts an empty array.
        postWorker.post(urlBuilder.buildUrlWithUserId("ppoi"), points.toArray(new PrivatePointOfInterest[0]),
                Void.class, new ServiceCallback<Void>() {
                    // The outer callback is raw, hence the suppression when passing it the List.
                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(Void result) {
                        // The store is updated before the callback runs, so a caller reading
                        // PoiStore inside success already sees the new points.
                        poiStore.setPoints(points);
                        callback.success(points);
                    }

                    @Override
                    public void failure(int errorCode, String errorMessage) {
                        // A server failure is passed on unchanged and leaves the stored points
                        // untouched.
                        callback.failure(errorCode, errorMessage);
                    }
                });
    }
}
