/*
 * Once location is permitted, asks BeaconProcessor for the private points of interest and reports
 * them as returned, with no mapping. Any exception from that read becomes a failure with the
 * unexpected-error status.
 */
package com.dorrizo.usercontext.connector.request;

import com.qlabs.beacon.BeaconProcessor;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.protocol.ContextConnectorError;
import com.dorrizo.usercontext.protocol.ContextConnectorServiceConstants;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the private points of interest the context engine learnt, while location is permitted.
 */
public class PrivatePointOfInterestRequest {
    private final static Logger LOG = LoggerFactory.getLogger(PrivatePointOfInterestRequest.class);
    private final BeaconProcessor beaconProcessor;
    private final GeofenceProcessor geofenceProcessor;

    public PrivatePointOfInterestRequest(BeaconProcessor beaconProcessor, GeofenceProcessor geofenceProcessor) {
        this.beaconProcessor = beaconProcessor;
        this.geofenceProcessor = geofenceProcessor;
    }

    public void execute(Callback<List<PrivatePointOfInterest>> callback) {
        if (!geofenceProcessor.isLocationPermitted()) {
            callback.failure(ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorCode(), ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorMessage());
            return;
        }
        List<PrivatePointOfInterest> points;
        // Only the read sits inside the try, so an exception thrown by callback.success is not
        // caught here and cannot turn into a second, failure call.
        try {
            points = beaconProcessor.getPrivatePointsOfInterest();
        } catch (Exception e) {
            LOG.error("Points of interest not read", e);
            // The message may be null when the exception carries none.
            callback.failure(ContextConnectorServiceConstants.UNEXPECTED_ERROR_STATUS, e.getMessage());
            return;
        }
        callback.success(points);
    }
}
