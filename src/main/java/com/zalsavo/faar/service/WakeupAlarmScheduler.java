/*
 * Sets and cancels a repeating wakeup alarm per runner, each firing a broadcast whose action is
 * the package name, a dot and the runner name. Because the intent is rebuilt the same way each
 * time, scheduling again replaces a runner's alarm and cancelling finds it.
 */
package com.zalsavo.faar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalsavo.faar.service.location.Runner;
import com.zalsavo.faar.service.util.DeviceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeupAlarmScheduler {

    private static final Logger logger = LoggerFactory.getLogger(WakeupAlarmScheduler.class);
    private final AlarmManager alarmManager;
    private final String packageName;
    private final Context context;

    public WakeupAlarmScheduler(final Context context, final DeviceUtils deviceUtils) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        packageName = context.getPackageName();
    }

    public final void scheduleWakeup(final long millis, final Runner runner) {
        final PendingIntent scheduledIntent = buildWakeupIntent(runner);
        // The first alarm fires millis from now and then every millis, waking the device; for
        // millis 90000 the log shows 90.0 secs.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, millis, scheduledIntent);
        logger.debug("Next wakeup alarm for {} in: {} secs", runner.name(), millis / 1000.0); //$NON-NLS-1$
    }

    public final void cancelWakeup(final Runner runner) {
        alarmManager.cancel(buildWakeupIntent(runner));
        logger.debug("Wakeup alarm for {} cancelled", runner.name()); //$NON-NLS-1$
    }

    private PendingIntent buildWakeupIntent(final Runner runner) {
        final Intent alarmIntent = new Intent();
        alarmIntent.setPackage(packageName);
        alarmIntent.setAction(packageName + '.' + runner.name());
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a new one is
        // made.
        return PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
