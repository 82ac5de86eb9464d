/*
 * Caches the battery level and charging state from system battery broadcasts for callers that poll
 * getBatteryLevel and isFullyCharged. Until start is called and a broadcast arrives, the values
 * stay at 0.0 and false.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.zalsavo.faar.service.Lifecycle;
import com.zalsavo.faar.service.location.sensors.BatterySensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatterySensorImpl extends BroadcastReceiver implements BatterySensor, Lifecycle {
    private static final Logger log = LoggerFactory.getLogger(BatterySensorImpl.class);

    private final Context context;

    private float batteryLevel;
    private boolean charging;

    public BatterySensorImpl(Context context) {
        this.context = context;
    }

    /**
     * The same receiver is registered under two filters. ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so the current battery state is delivered soon after registering.
     */
    @Override
    public final void start() {
        // Battery changes
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Low battery alerts
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }

    @Override
    public final void stop() {
        // A single unregister removes both registrations made in start.
        context.unregisterReceiver(this);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        log.trace("onReceive");
        String action = intent.getAction();

        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // charging is reset on every change, so only a CHARGING or FULL status sets it. A full
            // battery still plugged in reports FULL.
            charging = false;

            // The level is scaled to the range 0 to 1: level 45 with scale 100 gives 0.45. Missing
            // extras default to level 0 and scale 100, which gives 0.0.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                charging = true;
            }

            batteryLevel = (float) level / (float) scale;
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            log.debug("battery low");
            // A low-battery alert forces the level to 0.1 until the next change broadcast replaces
            // it.
            batteryLevel = 0.1f;
        }
    }

    @Override
    public final float getBatteryLevel() {
        return batteryLevel;
    }


    @Override
    public final boolean isFullyCharged() {
        // Needs both the charging flag and a level of exactly 1.0f. 100 of 100 gives exactly 1.0f,
        // but 99 of 100 while plugged in does not count.
        if (charging && batteryLevel == 1.0f)
            return true;
        else
            return false;
    }

}
