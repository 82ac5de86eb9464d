/*
 * Exercises the location rules one at a time: the night and GPS-rate cycle scalers, fix selection,
 * the provider rounds of the fix finder and the nearest-place timer. The scalers report to a
 * shared recorder whose scaleInterval only collects factors, so tests read that list instead of
 * driving a real cycle. Collaborators the tested paths do not need are passed as null. Interfaces
 * whose methods return lists are replaced by proxies that answer every call with an empty list.
 */
package com.zalsavo.faar.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qlabs.gps.rate.GpsRateCalculator;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.cycle.GpsRateCycleScaler;
import com.zalsavo.faar.service.location.model.TravelEstimator;
import com.zalsavo.faar.service.location.policy.CycleHint;
import com.zalsavo.faar.service.location.policy.LocationPollPolicy;
import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;
import com.zalsavo.faar.service.location.schedule.FixScheduleConfig;
import com.zalsavo.faar.service.location.schedule.NightCycleScaler;
import com.zalsavo.faar.service.location.sensors.BatterySensor;
import com.zalsavo.faar.service.location.sensors.impl.FixReceiver;
import com.zalsavo.faar.service.location.sensors.impl.FixRequester;
import com.zalsavo.faar.service.location.sensors.impl.FixSelector;
import com.zalsavo.faar.service.location.sensors.impl.FixStrategy;
import com.zalsavo.faar.service.location.sensors.impl.LocationFixFinder;
import com.zalsavo.faar.service.location.sensors.impl.NearestPlaceFinder;
import com.zalsavo.faar.service.location.speed.SpeedProvider;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    /**
     * Factors passed to the recorder, in call order; JUnit builds a new test instance for each
     * method, so every test starts with this list empty.
     */
    private final List<Double> factors = new ArrayList<Double>();
    /**
     * A CycleController built with null collaborators; only scaleInterval is overridden, so a
     * scaler's request is recorded and nothing else runs.
     */
    private final CycleController recorder = new CycleController(null, null, null, null, null, null) {
        @Override
        public synchronized void scaleInterval(double factor) {
            factors.add(factor);
        }
    };

    /** Scales once at the given local hour, with the battery full or not. */
    private List<Double> nightScaling(int hour, final boolean full) {
        TimeZone saved = TimeZone.getDefault();
        // Current UTC hour taken from the epoch milliseconds, e.g. 10 at 10:30 UTC.
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        // Picks a GMT offset in -12..+11 that makes the local hour equal to hour; with hour 23 and
        // utcHour 10, (23 - 10 + 36) % 24 - 12 = -11, and "GMT-11:00" gives a local hour of 10 -
        // 11 = 23.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (hour - utcHour + 36) % 24 - 12)));
        try {
            // Battery stub whose level and full-charge flag both follow full.
            NightCycleScaler scaler = new NightCycleScaler(null, new BatterySensor() {
                public float getBatteryLevel() {
                    return full ? 1f : 0.5f;
                }

                public boolean isFullyCharged() {
                    return full;
                }
            });
            scaler.setCycleController(recorder);
            // Cleared so the result holds only this adjust call's factors; a copy is returned
            // because later calls clear the shared list.
            factors.clear();
            scaler.adjust(new LocationContext());
            return new ArrayList<Double>(factors);
        } finally {
            // Restores the default zone even when adjust throws, so later tests see the real zone.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void nightStretchesTheIntervalUnlessFullyCharged() {
        // 23:00 and 05:00 count as night when the battery is not full, giving one 1.5 stretch;
        // 06:00 does not, and a full battery suppresses the stretch.
        assertEquals(Collections.singletonList(1.5), nightScaling(23, false));
        assertEquals(Collections.singletonList(1.5), nightScaling(5, false));
        assertTrue(nightScaling(6, false).isEmpty());
        assertTrue(nightScaling(23, true).isEmpty());
    }

    @Test
    public void gpsUseAboveSixtySecondsAnHourStretchesTheInterval() {
        GpsRateCalculator rate = new GpsRateCalculator();
        GpsRateCycleScaler scaler = new GpsRateCycleScaler(rate);
        scaler.setCycleController(recorder);
        // Two 30 s requests total 60 s, which adjust leaves unscaled; the third brings the total
        // to 90 s, and refresh then asks for a single 1.5 stretch.
        rate.addRequestTime(30.0);
        rate.addRequestTime(30.0);
        scaler.adjust(new LocationContext());
        assertTrue(factors.isEmpty());
        rate.addRequestTime(30.0);
        scaler.refresh(new LocationContext());
        assertEquals(Collections.singletonList(1.5), factors);
    }

    /**
     * Builds a network fix at fixed coordinates whose timestamp lies ageMs in the past.
     */
    private static LocationFix fix(float accuracy, long ageMs) {
        return new LocationFix(52.0, 5.0, accuracy, "network", System.currentTimeMillis() - ageMs);
    }

    @Test
    public void selectionAcceptsWeakerFixesAsTimePasses() {
        // Selector with a default schedule config and no other collaborators.
        FixSelector selector = new FixSelector(new FixStrategy(new FixScheduleConfig(), null, null), null, null);
        assertFalse(selector.addFix(fix(40f, 10 * 60000L))); // too old
        // A fix rejected for age is not kept as the best fix either.
        assertNull(selector.getBestFix());
        LocationFix weak = fix(300f, 0);
        // addFix returns false while the search should go on; the 300 m and 400 m fixes are kept
        // as candidates but do not end it.
        assertFalse(selector.addFix(weak));
        assertFalse(selector.addFix(fix(400f, 0)));
        // With the smaller arguments no candidate is good enough yet; with the larger ones the 300
        // m fix is chosen over the 400 m one, and the same instance comes back.
        assertNull(selector.findFix(5000, 0, 0));
        assertSame(weak, selector.findFix(30000, 10000, 0));
        assertTrue(selector.addFix(fix(30f, 0))); // ideal: the search may end
    }

    /** Records the providers of every round and never finds a fix. */
    private static class RecordingRequester extends FixRequester {
        final List<List<String>> rounds = new ArrayList<List<String>>();

        RecordingRequester() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void requestFix(long timeoutMs, FixReceiver receiver, List<String> providers) {
            // Stores a copy of the provider list and never calls the receiver, so every round ends
            // without a fix.
            rounds.add(new ArrayList<String>(providers));
        }
    }

    @Test
    public void ultraLowConsumptionSkipsGps() {
        LocationContext context = new LocationContext();
        GpsRateCalculator rate = new GpsRateCalculator();
        RecordingRequester requester = new RecordingRequester();
        LocationFixFinder finder = new LocationFixFinder(requester, new FixScheduleConfig(), new LocationPollPolicy(),
                null, new ArrayList<CycleHint>(), rate, null, context);
        assertNull(finder.findFix());
        // At the default consumption the finder runs seven rounds, the first with network alone
        // and the last with network and gps.
        assertEquals(7, requester.rounds.size());
        assertEquals(Collections.singletonList("network"), requester.rounds.get(0));
        assertEquals(java.util.Arrays.asList("network", "gps"), requester.rounds.get(6));

        requester.rounds.clear();
        // Ultra-low consumption cuts the search to three rounds, none of which uses gps.
        context.setAllowableBatteryConsumption(AllowableLocationBatteryConsumptionInternal.ULTRA_LOW_BATTERY_CONSUMPTION);
        finder.findFix();
        assertEquals(3, requester.rounds.size());
        for (List<String> round : requester.rounds) {
            assertEquals(Collections.singletonList("network"), round);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T empty(Class<T> type) {
        // Every method call returns an empty list, so the finder sees no places, events or
        // geofences.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> Collections.emptyList());
    }

    @Test
    public void noPlaceMeansNoNearestPlaceTime() {
        NearestPlaceFinder finder = new NearestPlaceFinder(null, new TravelEstimator(), new SpeedProvider(),
                empty(PlaceEventsSink.class), empty(GeofenceDispatcher.class), empty(PlaceDispatcher.class),
                empty(LocationSink.class), new PlaceMonitorFilters(null));
        finder.markFixTime();
        // Even after a fix time is marked, a finder that knows no place reports Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, finder.timeToNearestPlace(new LocationContext()));
    }
}
