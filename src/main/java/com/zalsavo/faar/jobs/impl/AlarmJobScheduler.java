/*
 * Turns job schedule requests into Android alarm-manager alarms that wake the device and send a
 * package-scoped broadcast carrying the job name. Windowed schedules pick a random trigger time
 * through TimeWindowCalculator and then set a repeating alarm. Delayed and immediate schedules set
 * a one-shot alarm. Every alarm and every cancel goes through the same intent builder, so one job
 * name always maps to the broadcast identity that JobExecutionReceiver listens for.
 */
package com.zalsavo.faar.jobs.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalsavo.faar.jobs.JobManager;
import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.service.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmJobScheduler implements JobScheduler {
    private final Context context;
    private final JobManager jobQueue;
    private final AlarmManager alarmManager;
    private final static Logger logger = LoggerFactory.getLogger(AlarmJobScheduler.class);
    private final TimeWindowCalculator timeWindow;
    private final TimeUtil util;
    /**
     * Used only for logging: day of month, weekday, and 12-hour time with seconds and AM/PM.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("d:E:h:mm:ss a");
    public AlarmJobScheduler(Context context, JobManager jobQueue) {
        this.context = context;
        this.jobQueue = jobQueue;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        util = new TimeUtil();
        TimeZone zone = TimeZone.getDefault();
        new DefaultJobSetup();
        timeWindow = new TimeWindowCalculator(util, zone);
    }
    @Override
    public final void cancel(String name) {
        alarmManager.cancel(buildJobIntent(name));
    }
    @Override
    public final void schedule(String jobName, TimeOfDay startTime, TimeOfDay endTime, Long interval, int jobId) {
        // The random start spreads the trigger across the window, and the interval then repeats
        // from that moment. For example, 86,400,000 ms makes the alarm fire at the same clock time
        // each day.
        Long triggerAt = timeWindow.randomTimeInWindow(startTime, endTime);
        scheduleWithInterval(jobName, jobId, triggerAt, interval);
    }
    @Override
    public final void scheduleNow(String jobName) {
        scheduleWithDelay(jobName, 0L);
    }
    @Override
    public final void scheduleWithDelay(String jobName, Long delay) {
        // One-shot alarm set delay milliseconds from now on the wall clock, so changing the
        // device clock shifts it.
        Long triggerAt = System.currentTimeMillis() + delay;
        PendingIntent pendingIntent = buildJobIntent(jobName);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
    }
    @Override
    public final void scheduleWithInterval(String jobName, final int id, Long triggerAt, Long interval) {
        setRepeatingAlarm(jobName, triggerAt, interval, id);
    }
    private void setRepeatingAlarm(String jobName, Long triggerAt, Long interval, int id) {
        Date date = new Date(triggerAt);
        logger.debug("Job: {} is scheduled to run @ {}", jobName + " / " + id, timeFormat.format(date) + "  (" + triggerAt + ")");
        final PendingIntent pendingIntent = buildJobIntent(jobName);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, pendingIntent);
    }
    private PendingIntent buildJobIntent(String jobName) {
        // The request code comes from the job name, so distinct names get distinct pending intents
        // and the same name always rebuilds the same one.
        int requestCode = jobName.hashCode();
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        String packageName = context.getPackageName();
        String action = "com.dorrizo.usercontext.EXECUTE_JOB";
        intent.setAction(packageName + "." + action);

        intent.putExtra("com.dorrizo.usercontext.JOB_NAME", jobName);
        // FLAG_CANCEL_CURRENT drops any existing pending intent for this name before creating the
        // new one. The action and extra key must match those in JobExecutionReceiver, or the
        // broadcast is not picked up.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
