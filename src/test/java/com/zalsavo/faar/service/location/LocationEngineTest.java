/*
 * Exercises LocationManager and its LocationService under Robolectric, with collaborators replaced
 * by recording proxies. setUp builds one manager and service per test with the battery full and
 * charging and the screen off. The runnable, permission, background and screen states together
 * decide whether the service runs and whether an alarm is set. When the alarm fires, one fix cycle
 * runs, and the next interval comes from the distance to the nearest place. Fixes against a place
 * give entry and exit events. Tests share the places list, returned by any getOrganizationPlaces
 * call, and the calls list of method names.
 */
package com.zalsavo.faar.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;

import com.qlabs.clientonly.enablers.ClientOnlyLocationEnabler;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.PlaceEventType;
import com.zalsavo.faar.service.enabler.EnablerHub;
import com.zalsavo.faar.service.location.geofence.GeofenceEvent;
import com.zalsavo.faar.service.location.geofence.GeofenceEventListener;
import com.zalsavo.faar.service.location.privateapi.GimbalLocationEnabler;
import com.zalsavo.faar.service.location.sensors.ScreenStateMonitor;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;
import com.zalsavo.faar.service.util.FaarPreferences;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilters;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {
    private Application app;
    private final List<OrganizationPlace> places = new ArrayList<OrganizationPlace>();
    /**
     * The list is synchronized because proxies can be called off the test thread during a cycle
     * while the test reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private LocationManager locationManager;
    private LocationService service;
    private LocationSink sink;
    private EnablerHub hub;

    /** List getters return {@code places} or nothing; every call is recorded. */
    @SuppressWarnings("unchecked")
    <T> T stub(Class<T> type) {
        // getOrganizationPlaces returns the live places list, so places added after setUp are
        // still seen. A method that returns a primitive would get null from this handler, and the
        // proxy throws when it unboxes that.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            if (method.getName().equals("getOrganizationPlaces")) {
                return places;
            }
            return List.class.equals(method.getReturnType()) ? Collections.emptyList() : null;
        });
    }

    static OrganizationPlace place(long id, double lat, double lon, double radius) {
        OrganizationPlace place = new OrganizationPlace();
        place.setId(id);
        place.setLatitude(lat);
        place.setLongitude(lon);
        place.setRadius(radius);
        return place;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Full and charging: no night scaling, whatever the hour.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The hub follows the screen monitor. screen(false) then sets a known off state.
        hub = new EnablerHub(new ScreenStateMonitor(app));
        screen(false);
        sink = stub(LocationSink.class);
        // The stubbed sink is kept in a field so that every enabler built later shares it with the
        // manager.
        locationManager = new LocationManager(app, new UserContextProperties(app), null, stub(PlaceEventsSink.class),
                stub(GeofenceDispatcher.class), stub(PlaceDispatcher.class), sink, hub, new PlaceMonitorFilters(null));
        service = locationManager.createLocationService(app, locationManager);
        locationManager.start();
    }

    /**
     * Idling the main looper lets the registered receivers handle the broadcast before the call
     * returns.
     */
    private void screen(boolean on) {
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Each call builds a new enabler over the shared service, sink and hub. Only the
     * background-geofencing setting varies.
     */
    private GimbalLocationEnabler enabler(final boolean backgroundDisabled) {
        UserContextProperties props = new UserContextProperties(app) {
            @Override
            public boolean isBackgroundGeofencingDisabled() {
                return backgroundDisabled;
            }
        };
        return new GimbalLocationEnabler(new FaarPreferences(app, false), service, sink, hub, props);
    }

    @Test
    public void wakeupRunsOneCycleAndSetsTheNextFromTheNearestPlace() throws Exception {
        places.add(place(1, 52.1, 5.0, 100)); // about 11.1 km north of the fix
        final List<LocationFix> added = new ArrayList<LocationFix>();
        // A fix flows from the sensor to the dispatcher and on to the event-log stub, the
        // place-worker stub and the added list.
        SensorEventDispatcher dispatcher = new SensorEventDispatcher(locationManager.getLocationSensor(), app);
        dispatcher.setEventLogProcessor(stub(EventLogProcessor.class));
        dispatcher.setPlaceWorker(stub(LocationFixListener.class));
        dispatcher.addListener(added::add);
        locationManager.getLocationSensor().addListener(dispatcher);

        GimbalLocationEnabler enabler = enabler(false);
        enabler.setRunnable(true);
        enabler.setBackgroundEnabled(true);
        // Once runnable, background and both permission flags are all true, the service runs,
        // places are fetched and the first alarm repeats every 60000 ms.
        enabler.setPermissionState(true, true);
        assertTrue(service.isEnabled());
        assertTrue(calls.contains("fetchOrganizationPlaces"));
        ShadowAlarmManager.ScheduledAlarm first = alarms().peekNextScheduledAlarm();
        assertEquals(60000L, first.interval);

        // The fix is put in place before the alarm fires, so the cycle reads it.
        Location location = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.0);
        location.setLongitude(5.0);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        alarms().fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        // The wait lasts up to 10 s, until a wake lock exists and has been released and the next
        // alarm's interval has moved off 60000. These are the signs that the cycle has finished.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowPowerManager.getLatestWakeLock() == null || ShadowPowerManager.getLatestWakeLock().isHeld()
                || alarms().peekNextScheduledAlarm().interval == 60000L) {
            if (System.currentTimeMillis() > end) {
                fail("no cycle ran");
            }
            Thread.sleep(20);
        }
        assertEquals(52.0, added.get(0).getLatitude(), 1e-9);
        assertEquals(2, Collections.frequency(calls, "notifyFix")); // event log and place worker
        // (11132 m - 100 m) at the 20 mph floor of 8.94 m/s: about 1234 s
        long interval = alarms().peekNextScheduledAlarm().interval;
        // 1234 s is 1234000 ms, so the 1225000 to 1240000 window allows for rounding in the
        // distance.
        assertTrue("interval " + interval, interval > 1225000L && interval < 1240000L);
    }

    @Test
    public void runStateFollowsRunnablePermissionBackgroundAndForeground() {
        GimbalLocationEnabler enabler = enabler(false);
        enabler.setPermissionState(true, true);
        enabler.setRunnable(true);
        assertFalse(service.isEnabled()); // background off and screen off
        screen(true);
        assertTrue(service.isEnabled());
        screen(false);
        assertFalse(service.isEnabled());
        enabler.setBackgroundEnabled(true);
        assertTrue(service.isEnabled());
        // An alarm is scheduled only while the service is enabled.
        assertNotNull(alarms().peekNextScheduledAlarm());

        enabler.setRunnable(false);
        assertFalse(service.isEnabled());
        // Turning runnable off also cancels the alarm.
        assertNull(alarms().peekNextScheduledAlarm());
        enabler.setRunnable(true);
        assertTrue(service.isEnabled());
        // A false first permission flag is enough to stop the service and clear its alarm.
        enabler.setPermissionState(false, true);
        assertFalse(service.isEnabled());
        assertNull(alarms().peekNextScheduledAlarm());
        try {
            // With background geofencing disabled in the properties, asking for background mode
            // must throw IllegalArgumentException.
            enabler(true).setBackgroundEnabled(true);
            fail("background geofencing is disabled in the settings");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fixesInsideAndOutsideAPlaceGiveEntryAndExitEvents() {
        places.add(place(7, 52.0, 5.0, 200));
        final List<GeofenceEvent> events = new ArrayList<GeofenceEvent>();
        // The cast fixes the target type of the events::add method reference.
        locationManager.getEventRouter().addListener((GeofenceEventListener) events::add);

        long now = System.currentTimeMillis();
        // The first fix is 111 m from the centre of a 200 m place, so it counts as inside. At
        // 52.01 the second fix is about 1.1 km away, which is outside.
        locationManager.getLocationSensor().findFixFrom(new LocationFix(52.001, 5.0, 10f, "gps", now)); // 111 m off
        locationManager.getLocationSensor().findFixFrom(new LocationFix(52.01, 5.0, 10f, "gps", now));

        assertEquals(2, events.size());
        assertEquals(PlaceEventType.AT, events.get(0).getType());
        assertEquals(PlaceEventType.LEFT, events.get(1).getType());
        // The exit event names the place it left, id 7.
        assertEquals(Long.valueOf(7), events.get(1).getPlace().getId());
    }

    @Test
    public void clientOnlyEnablerSwitchesTheServiceFromItsPreference() {
        // With no stored preference, shouldEnable is false. setRunnable(true) starts the service
        // and also leaves a stored preference that a new enabler reads.
        ClientOnlyLocationEnabler enabler = new ClientOnlyLocationEnabler(new FaarPreferences(app, true), service);
        assertFalse(enabler.shouldEnable());
        enabler.setRunnable(true);
        assertTrue(service.isEnabled());
        // The service is stopped directly, so the enable() below must start it again.
        service.disable();
        // A new start reads the stored preference.
        enabler = new ClientOnlyLocationEnabler(new FaarPreferences(app, true), service);
        assertTrue(enabler.shouldEnable());
        enabler.enable();
        assertTrue(service.isEnabled());
        // Turning runnable off stops the service.
        enabler.setRunnable(false);
        assertFalse(service.isEnabled());
    }
}
