/*
 * Reference-counted switch for location tracking, driven by the inherited EnableCounter. When the
 * first consumer asks for it to be on, it enables the location service and starts an asynchronous
 * fetch of organization places through the place sink. When the last consumer releases it, only
 * the location service is disabled.
 */
package com.zalsavo.faar.service.location.privateapi;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.LocationService;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.privateapi.EnableCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationEnableCounter extends EnableCounter {
    static final Logger logger = LoggerFactory.getLogger(LocationEnableCounter.class);
    private final LocationService locationService;
    private final LocationSink placeProcessor;

    public LocationEnableCounter(final LocationService locationService, final LocationSink placeProcessor) {
        this.locationService = locationService;
        this.placeProcessor = placeProcessor;
    }

    @Override
    protected void turnOn() {
        logger.debug("Enabling location -----");
        locationService.enable();

        // The fetch result is not used here; success and failure are only logged, and the failure
        // code is ignored.
        placeProcessor.fetchOrganizationPlaces(new ServiceCallback() {
            @Override
            public final void failure(final int code, final String message) {
                logger.error(message);
            }

            @Override
            public final void success(final Object result) {
                logger.debug("Retrieved OrganizationPlaces");
            }
        });
    }

    @Override
    protected void turnOff() {
        locationService.disable();
        logger.debug("Disabled location -----");
    }

}
