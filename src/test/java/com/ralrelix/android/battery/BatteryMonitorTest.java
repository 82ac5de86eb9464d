/*
 * Checks the battery sensor and the plug monitor using Robolectric's broadcast delivery. Each test
 * posts sticky ACTION_BATTERY_CHANGED intents through the battery helper and drains the main
 * looper, so the receivers that start() registers have run before each assertion. The sensor test
 * covers the level fraction, full charge and the low-battery broadcast. The monitor test covers
 * which battery changes reach its listeners.
 */
package com.ralrelix.android.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.zalsavo.faar.service.location.sensors.impl.BatterySensorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The scale is always 100, so the level reads as a percentage: 45 becomes 0.45. The broadcast
     * is sticky, so a receiver registered afterwards still gets the latest state.
     */
    private void battery(int level, int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Receivers are dispatched on the main looper, and without draining it the assertions
        // would still see the previous state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batterySensorReportsLevelAndFullCharge() {
        BatterySensorImpl sensor = new BatterySensorImpl(app);
        // This is sent before start(), so the 0.45 below can only come from the sticky intent
        // delivered when the sensor registers.
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        sensor.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.45f, sensor.getBatteryLevel(), 1e-6);
        assertFalse(sensor.isFullyCharged());
        battery(100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(sensor.isFullyCharged());
        // This broadcast is not sticky. After it the level reads 0.1 although the last change
        // reported 100, so it overrides the level.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.1f, sensor.getBatteryLevel(), 1e-6);
        sensor.stop();
    }

    @Test
    public void monitorTellsListenersWhenPluggedOrUnplugged() {
        final List<Boolean> changes = new ArrayList<Boolean>();
        BatteryMonitor monitor = new BatteryMonitor(app);
        monitor.addListener(changes::add);
        monitor.start();
        // Only plug transitions are reported: 50 on USB gives true, 60 still on USB gives nothing,
        // and unplugging gives false, hence [true, false].
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(Arrays.asList(true, false), changes);
        assertFalse(monitor.isPlugged());
        monitor.stop();
    }
}
