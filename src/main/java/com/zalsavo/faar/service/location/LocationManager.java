/*
 * Wires the location components together in the constructor and hands out the pieces other
 * services need. Fixes from LocationFixFinder reach LocationDispatcher, which passes each one to
 * the speed provider, the nearest place finder and the geofence monitor. The monitor publishes
 * entries and exits on the shared event router. CycleController gets the dispatcher, the place
 * finder, two interval scalers and a wakeup alarm scheduler. Several components share one
 * LocationContext, TimeUtil and GpsRateCalculator, so a change made through one of them is seen by
 * the others.
 */
package com.zalsavo.faar.service.location;

import android.content.Context;

import com.qlabs.gps.rate.GpsRateCalculator;
import com.zalsavo.faar.service.WakeLocker;
import com.zalsavo.faar.service.WakeupAlarmScheduler;
import com.zalsavo.faar.service.enabler.EnablerHub;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.cycle.GpsRateCycleScaler;
import com.zalsavo.faar.service.location.geofence.GeofenceEventRouter;
import com.zalsavo.faar.service.location.geofence.GeofenceMonitor;
import com.zalsavo.faar.service.location.geofence.GeofenceRegistry;
import com.zalsavo.faar.service.location.model.TravelEstimator;
import com.zalsavo.faar.service.location.policy.CycleHint;
import com.zalsavo.faar.service.location.policy.LocationPollPolicy;
import com.zalsavo.faar.service.location.schedule.FixScheduleConfig;
import com.zalsavo.faar.service.location.schedule.NightCycleScaler;
import com.zalsavo.faar.service.location.sensors.LocationSensor;
import com.zalsavo.faar.service.location.sensors.impl.BatterySensorImpl;
import com.zalsavo.faar.service.location.sensors.impl.FixRequester;
import com.zalsavo.faar.service.location.sensors.impl.LocationDispatcher;
import com.zalsavo.faar.service.location.sensors.impl.LocationFixFinder;
import com.zalsavo.faar.service.location.sensors.impl.NearestPlaceFinder;
import com.zalsavo.faar.service.location.speed.SpeedProvider;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.util.DeviceUtils;
import com.zalsavo.faar.service.util.TimeUtil;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilters;
import com.dorrizo.usercontext.internal.usage.monitor.UsageMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds and owns the location engine: the fix finder behind the location sensor, the nearest
 * place estimate, the cycle controller with its scalers, wakeup alarm and receiver, and the
 * geofence monitor that puts place entries and exits on the event router.
 */
public class LocationManager {
    private final Context context;
    /**
     * Shared by the fix finder and the cycle controller, and exposed through getLocationContext,
     * so a battery consumption set from outside reaches both.
     */
    private final LocationContext locationContext = new LocationContext();
    private final BatterySensorImpl batterySensor;
    private final LocationDispatcher locationDispatcher;
    private final GeofenceRegistry geofenceRegistry;
    private final GeofenceMonitor geofenceMonitor;
    /**
     * Single router: the geofence monitor publishes to it, and outside listeners subscribe to it
     * through getEventRouter.
     */
    private final GeofenceEventRouter eventRouter = new GeofenceEventRouter();
    private final CycleController cycleController;
    private final WakeLocker wakeLocker;

    public LocationManager(Context context, UserContextProperties properties, UserService userService,
                           PlaceEventsSink placeEventsSink, GeofenceDispatcher geofenceDispatcher,
                           PlaceDispatcher placeDispatcher, LocationSink locationSink, EnablerHub enablerHub,
                           PlaceMonitorFilters placeMonitorFilters) {
        this.context = context;
        // This one instance goes to the fix finder, the nearest place finder and the night scaler.
        TimeUtil serviceContext = new TimeUtil();
        batterySensor = new BatterySensorImpl(context);
        // The fix finder and GpsRateCycleScaler get the same calculator instance, so both work on
        // one state.
        GpsRateCalculator gpsRateCalculator = new GpsRateCalculator();

        // The CycleHint list starts empty, and the finder shares locationContext with the cycle
        // controller.
        LocationFixFinder fixFinder = new LocationFixFinder(new FixRequester(context), new FixScheduleConfig(),
                new LocationPollPolicy(), serviceContext, new ArrayList<CycleHint>(), gpsRateCalculator,
                new UsageMonitor(), locationContext);
        // The dispatcher wraps the finder and is what getLocationSensor returns, so outside code
        // polls and subscribes through it.
        locationDispatcher = new LocationDispatcher(fixFinder);

        // The place finder and the geofence monitor share this estimator, so both measure distance
        // the same way: to the edge of the circle, and 0 inside it.
        TravelEstimator travelEstimator = new TravelEstimator();
        SpeedProvider speedProvider = new SpeedProvider();
        NearestPlaceFinder nearestPlaceFinder = new NearestPlaceFinder(serviceContext, travelEstimator,
                speedProvider, placeEventsSink, geofenceDispatcher, placeDispatcher, locationSink,
                placeMonitorFilters);
        // The registry draws on the same place dispatcher, sink and filters as the nearest place
        // finder, so both see places from the same sources.
        geofenceRegistry = new GeofenceRegistry(placeDispatcher, locationSink, placeMonitorFilters);
        geofenceMonitor = new GeofenceMonitor(geofenceRegistry, travelEstimator, eventRouter);
        // From here on, every fix the dispatcher delivers reaches speed tracking, nearest place
        // estimation and geofence detection.
        locationDispatcher.addListener(speedProvider);
        locationDispatcher.addListener(nearestPlaceFinder);
        locationDispatcher.addListener(geofenceMonitor);

        NightCycleScaler nightScaler = new NightCycleScaler(serviceContext, batterySensor);
        GpsRateCycleScaler gpsRateScaler = new GpsRateCycleScaler(gpsRateCalculator);
        // Arrays.asList returns a fixed-size list, so scalers can't be added to it or removed from
        // it later. The explicit type argument lets two scaler classes share the CycleListener
        // element type.
        List<CycleListener> cycleListeners = Arrays.<CycleListener>asList(nightScaler, gpsRateScaler);
        // The controller and WakeLocker both get Runner.LOCATION, so the alarm action the
        // scheduler uses matches the action the receiver listens for.
        cycleController = new CycleController(locationDispatcher, nearestPlaceFinder, locationContext,
                cycleListeners, new WakeupAlarmScheduler(context, new DeviceUtils()), Runner.LOCATION);
        // Each scaler calls back into the controller, but the controller takes the scalers in its
        // constructor, so these setters close the loop after construction.
        nightScaler.setCycleController(cycleController);
        gpsRateScaler.setCycleController(cycleController);
        // WakeLocker is given the controller and the same Runner; its receiver is registered only
        // in start.
        wakeLocker = new WakeLocker(cycleController, Runner.LOCATION);
    }

    /**
     * Builds the service on the cycle controller of the manager passed in. LocationService's
     * constructor is package-private, so code outside this package gets a service here.
     */
    public LocationService createLocationService(Context context, LocationManager locationManager) {
        return new LocationService(locationManager.cycleController);
    }

    /**
     * Starts the battery readings that the night scaler was built with, and registers the wakeup
     * receiver on the manager's context.
     */
    public void start() {
        batterySensor.start();
        wakeLocker.registerReceiver(context);
    }

    /**
     * Undoes start. Call it only after start, because Android's unregisterReceiver throws for a
     * receiver that isn't registered.
     */
    public void stop() {
        context.unregisterReceiver(wakeLocker);
        batterySensor.stop();
    }

    public GeofenceEventRouter getEventRouter() {
        return eventRouter;
    }

    public LocationSensor getLocationSensor() {
        return locationDispatcher;
    }

    public GeofenceMonitor getGeofenceMonitor() {
        return geofenceMonitor;
    }

    public GeofenceRegistry getGeofenceRegistry() {
        return geofenceRegistry;
    }

    public LocationContext getLocationContext() {
        return locationContext;
    }
}
