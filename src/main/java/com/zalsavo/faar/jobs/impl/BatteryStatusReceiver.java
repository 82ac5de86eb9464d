/*
 * Listens for battery-changed broadcasts while started and tells the job manager whether the
 * device is charging. The job manager uses this to decide whether power-requiring jobs may run.
 * start and stop must be paired, since stop unregisters the receiver.
 */
package com.zalsavo.faar.jobs.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.zalsavo.faar.jobs.JobManager;
import com.zalsavo.faar.service.Lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatteryStatusReceiver extends BroadcastReceiver implements Lifecycle {
    private Context context;
    private final JobManager jobManager;
    private static Logger logger = LoggerFactory.getLogger(BatteryStatusReceiver.class.getSimpleName());

    public BatteryStatusReceiver(Context context, JobManager jobManager) {
        this.context = context;
        this.jobManager = jobManager;
    }

    @Override
    public final void start() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Battery-changed is a sticky broadcast, so registering delivers the current state right
        // away.
        context.registerReceiver(this, batteryFilter);
    }

    public void onReceive(Context context, Intent intent) {
        final boolean batteryPlugged;
        logger.trace("onReceive");

        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            String action = intent.getAction();
            logger.trace("Action: {}", action);

            // Only AC or USB count as plugged. A missing extra defaults to 0 and, like any other
            // value, counts as unplugged.
            batteryPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB);
            jobManager.setBatteryPlugged(batteryPlugged);
        }
    }
    @Override
    public final void stop() {
        context.unregisterReceiver(this);
    }
}
