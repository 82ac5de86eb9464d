/*
 * Keeps the latest plugged state from ACTION_BATTERY_CHANGED broadcasts in a flag that isCharging
 * reports through PowerState. The flag reads false until the first such broadcast arrives.
 */
package com.zalsavo.gojira.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks whether the device is plugged in to AC or USB power.
 */
public class BatteryStatus extends BroadcastReceiver implements PowerState {

    private static Logger logger = LoggerFactory.getLogger(BatteryStatus.class.getSimpleName());

    private boolean charging = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // A missing extra reads as 0, which matches neither AC nor USB, so it counts as not
            // charging; any other plug type, such as wireless, does too.
            int state = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            final boolean ac = (state == BatteryManager.BATTERY_PLUGGED_AC);
            final boolean usb = (state == BatteryManager.BATTERY_PLUGGED_USB);
            if (ac || usb) {
                charging = true;
            } else {
                charging = false;
            }
            logger.trace("onReceive activity.");
        }
    }


    @Override
    public final boolean isCharging() {
        return charging;
    }


}
