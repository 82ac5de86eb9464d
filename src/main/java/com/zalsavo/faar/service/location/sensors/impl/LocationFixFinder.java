/*
 * Runs one fix-finding session by asking for fixes in repeated cycles and stopping at the first
 * cycle that yields a fix. The network provider is asked alone first; then, if the battery policy
 * allows GPS, network and GPS are asked together. Fixes reported through onFixReceived go into the
 * current FixSelector session, which decides what is good enough and which fix is best. The
 * duration of each GPS request is fed to the GPS rate calculator. findFix must run before
 * onFixReceived is called, because findFix creates the session.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import android.location.LocationManager;

import com.qlabs.gps.rate.GpsRateCalculator;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.schedule.FixScheduleConfig;
import com.zalsavo.faar.service.location.policy.CycleHint;
import com.zalsavo.faar.service.location.policy.LocationPollPolicy;
import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;
import com.zalsavo.faar.service.util.ServiceContext;
import com.dorrizo.usercontext.internal.usage.monitor.UsageMonitor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class acts as a gateway to provide location fixes. It polls the network provider first and then,
 * if GPS may be used, the GPS provider as well. It stops polling as soon as it receives a fix.
 *
 */
public class LocationFixFinder implements FixReceiver {
    private static final Logger log = LoggerFactory.getLogger(LocationFixFinder.class);

    private final FixScheduleConfig fixConfig;
    private final FixRequester fixRequester;

    private final LocationPollPolicy pollPolicy;
    private final ServiceContext serviceContext;
    private final List<CycleHint> cycleHints;
    private final GpsRateCalculator rateSource;
    private final UsageMonitor usageMonitor;
    private final LocationContext locationContext;

    /**
     * Replaced at the start of each findFix. onFixReceived writes into it, while tryFix uses a
     * separate selector and leaves it untouched.
     */
    private FixSelector session;

    /**
     * Start times stay at Long.MAX_VALUE until they are set, so elapsed times computed from them
     * are clamped to 0 in requestFix.
     */
    private long fixStartTime = Long.MAX_VALUE;
    private long networkStartTime = Long.MAX_VALUE;
    private long gpsStartTime = Long.MAX_VALUE;


    public LocationFixFinder(FixRequester fixRequester, FixScheduleConfig fixConfig, LocationPollPolicy pollPolicy,
            ServiceContext serviceContext, List<CycleHint> cycleHints, GpsRateCalculator rateSource,
            UsageMonitor usageMonitor, LocationContext locationContext) {
        this.fixRequester = fixRequester;
        this.fixConfig = fixConfig;
        this.pollPolicy = pollPolicy;
        this.serviceContext = serviceContext;
        this.cycleHints = cycleHints;
        this.rateSource = rateSource;
        this.usageMonitor = usageMonitor;
        this.locationContext = locationContext;
    }

    private FixSelector newSession() {
        FixStrategy fixStrategy = new FixStrategy(this.fixConfig, serviceContext, usageMonitor);
        return new FixSelector(fixStrategy, pollPolicy, serviceContext);
    }

    /** This function is used to receive a fix from the external world */
    public final LocationFix tryFix(LocationFix externalFix) {
        FixSelector selector = newSession();
        selector.addFix(externalFix);
        return selector.getBestFix();
    }

    public final LocationFix findFix() {
        this.session = newSession();
        fixStartTime = System.currentTimeMillis();

        // Extract the largest number of start cycles requested
        int maxGpsStartCycles = 1;
        for (CycleHint cycleHint : cycleHints) {
            int cyclesRequested = cycleHint.getRequestedCycles();
            if (cyclesRequested > maxGpsStartCycles) {
                maxGpsStartCycles = cyclesRequested;
                log.debug("Extending GPS start cycle to: {} ({})", maxGpsStartCycles, cycleHint.getClass().getSimpleName());
            }
        }
        int networkCycles = 3;
        int gpsCycles = 7;
        int maxGpsCycles = maxGpsStartCycles;

        List<String> providers = new ArrayList<String>();
        int cyclesElapsed = 0;
        LocationFix fix = null;

        // Request with network first  -------------
        providers.add(LocationManager.NETWORK_PROVIDER);
        networkStartTime = System.currentTimeMillis();
        gpsStartTime = Long.MAX_VALUE;
        // Example: the hints ask for 3 cycles and GPS is allowed, so the network runs up to 3
        // cycles and GPS joins for cycles 4 to 7. Without GPS, the network gets 3 cycles and the
        // GPS phase is skipped. If the hints ask for 7 or more, the GPS loop runs no cycles.
        long cycleCount = canUseGps() ? maxGpsCycles : networkCycles;
        while (cyclesElapsed < cycleCount && null == fix) {
            fix = requestFix(providers);
            cyclesElapsed++;
        }
        // Add in Gps if we have to----
        if (canUseGps() && fix == null) {
            providers.add(LocationManager.GPS_PROVIDER);
            gpsStartTime = System.currentTimeMillis();
            while (cyclesElapsed < gpsCycles && null == fix) {
                fix = requestFix(providers);
                cyclesElapsed++;
            }
        }
        // Updates are stopped whether or not a fix was found.
        this.fixRequester.stopUpdates();
        return fix;
    }

    @Override
    public final boolean onFixReceived(LocationFix fix) {
        boolean isGoodEnough = session.addFix(fix);
        log.info("Received location: {}  isIdeal: {}", fix, isGoodEnough);
        return isGoodEnough;
    }

    private boolean canUseGps() {
        // GPS is allowed for every battery consumption setting except ultra low.
        if (locationContext.getBatteryConsumption() != AllowableLocationBatteryConsumptionInternal.ULTRA_LOW_BATTERY_CONSUMPTION) {
            return true;
        }

        return false;
    }

    private LocationFix requestFix(List<String> providers) {
        // The session gets three elapsed times: since network start, since GPS start and since the
        // fix started. During the network phase the GPS value is now minus Long.MAX_VALUE, a
        // negative number that Math.max turns into 0.
        long requestSentTime = System.currentTimeMillis();
        this.fixRequester.requestFix(5000L, this, providers);

        // Only requests that include GPS are timed for the rate calculator, in seconds: a 4200 ms
        // request is recorded as 4.2.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // Tell the rate calculator how long this request took
            long duration = System.currentTimeMillis() - requestSentTime;
            rateSource.addRequestTime(duration / 1000.0);
        }
        // Fix is recorded by subscription
        return session.findFix(Math.max(0, System.currentTimeMillis() - networkStartTime),
                Math.max(0, System.currentTimeMillis() - gpsStartTime),
                Math.max(0, System.currentTimeMillis() - fixStartTime));
    }
}
