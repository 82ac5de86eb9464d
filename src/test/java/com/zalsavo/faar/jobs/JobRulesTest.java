/*
 * Checks the job scheduling rules in isolation: daily time windows, the minimum gap before a job
 * is due, throttled repeating alarms and growing retry delays. Alarms are read back through
 * Robolectric's shadow AlarmManager, and per-job state goes through the key-value store. Each test
 * therefore writes a last-run time or a retry, then inspects the alarm or due flag it produces.
 */
package com.zalsavo.faar.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.zalsavo.faar.jobs.content.ContentTimeTriggersJob;
import com.zalsavo.faar.jobs.impl.AlarmJobScheduler;
import com.zalsavo.faar.jobs.impl.TimeOfDay;
import com.zalsavo.faar.jobs.impl.TimeWindowCalculator;
import com.zalsavo.faar.jobs.logs.UploadClientLogsJob;
import com.zalsavo.faar.jobs.retry.DefaultRetryPolicy;
import com.zalsavo.faar.jobs.retry.RetryCache;
import com.zalsavo.faar.jobs.retry.RetryScheduler;
import com.zalsavo.faar.jobs.retry.ThrottleHelper;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStoreImpl;
import com.zalsavo.faar.service.util.TimeUtil;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class JobRulesTest {
    static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final KeyValueStore store = new KeyValueStoreImpl(context);
    private final JobScheduler scheduler = new AlarmJobScheduler(context, null);

    /** The alarm set for a job, or null. */
    static ScheduledAlarm alarm(Context context, String job) {
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (job.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.dorrizo.usercontext.JOB_NAME"))) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Gives today in the given zone, moved by days, at the hour with minutes, seconds and
     * milliseconds zeroed. For example, days 1 and hour 4 is tomorrow at 04:00 local time.
     */
    private static long at(TimeZone zone, int days, int hour) {
        Calendar day = Calendar.getInstance(zone);
        day.add(Calendar.DAY_OF_MONTH, days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    @Test
    public void firstRunFallsInsideTheNextDailyWindow() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset that puts the local hour at noon. At 03 UTC, (48 - 3) % 24 - 12 = 9
        // gives GMT+09:00; at 20 UTC, 28 % 24 - 12 = -8 gives GMT-08:00. The 10-14 window has then
        // begun, 15-16 lies ahead, and 04:05-06 has passed.
        TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+03d:00", (48 - utcHour) % 24 - 12)); // about noon there
        TimeWindowCalculator windows = new TimeWindowCalculator(new TimeUtil(), zone);
        long now = System.currentTimeMillis();

        // A window already under way starts at now, not at its opening hour, so now is the lower
        // bound.
        long inside = windows.randomTimeInWindow(new TimeOfDay(10, 0), new TimeOfDay(14, 0));
        assertTrue("from now on", inside >= now && inside < at(zone, 0, 14));
        long later = windows.randomTimeInWindow(new TimeOfDay(15, 0), new TimeOfDay(16, 0));
        assertTrue("later today", later >= at(zone, 0, 15) && later < at(zone, 0, 16));
        // A window that ended earlier today moves to tomorrow.
        long past = windows.randomTimeInWindow(new TimeOfDay(4, 5), new TimeOfDay(6, 0));
        assertTrue("tomorrow", past >= at(zone, 1, 4) && past < at(zone, 1, 6));
    }

    @Test
    public void jobIsDueOnlyOnceItsGapSinceTheLastRunHasPassed() {
        long now = System.currentTimeMillis();
        // Nothing stored under the job's LAST_RUN key counts as due.
        assertTrue("never ran", new UploadClientLogsJob(null, scheduler, store, new TimeUtil()).isDue());
        // A last run 26 hours ago is not due but 28 hours is, so the upload gap lies between the
        // two. For the content triggers job, 19 hours is already enough.
        store.put("UploadClientLogsJob_LAST_RUN", now - 26 * HOUR);
        assertFalse(new UploadClientLogsJob(null, scheduler, store, new TimeUtil()).isDue());
        store.put("UploadClientLogsJob_LAST_RUN", now - 28 * HOUR);
        assertTrue(new UploadClientLogsJob(null, scheduler, store, new TimeUtil()).isDue());
        store.put("ContentTimeTriggersJob_LAST_RUN", now - 19 * HOUR);
        assertTrue(new ContentTimeTriggersJob(scheduler, null, store, new TimeUtil()).isDue());
    }

    @Test
    public void throttledJobRunsNowWhenOverdueElseOneIntervalAfterItsLastRun() {
        ThrottleHelper throttle = new ThrottleHelper(new TimeUtil(), store, scheduler);
        long now = System.currentTimeMillis();
        store.put("A.prevJobExecutionTime", now - 2 * HOUR);
        // The next run is the last run plus the interval, independent of the clock: now - 2 h + 10
        // h = now + 8 h, which is why the match is exact. The alarm also repeats every 10 h.
        throttle.scheduleIfDue("A", 1, 10 * HOUR);
        assertEquals(now + 8 * HOUR, alarm(context, "A").triggerAtTime);
        assertEquals(10 * HOUR, alarm(context, "A").interval);

        // A last run 11 hours ago exceeds the 10 hour interval, so the alarm is due at once.
        store.put("A.prevJobExecutionTime", now - 11 * HOUR);
        throttle.scheduleIfDue("A", 1, 10 * HOUR);
        assertTrue("overdue: now", alarm(context, "A").triggerAtTime <= System.currentTimeMillis());
        scheduler.cancel("A");
        assertNull(alarm(context, "A"));
    }

    @Test
    public void failedJobIsRetriedWithGrowingDelay() {
        RetryScheduler retry = new RetryScheduler(new RetryCache(context), scheduler);
        // Each reschedule adds an attempt, and the delay grows by 5 s per step: about 5, 10 and 15
        // s. One second of slack covers the time the call itself takes.
        for (int attempt = 1; attempt <= 3; attempt++) {
            long before = System.currentTimeMillis();
            retry.reschedule("B", new DefaultRetryPolicy());
            long delay = alarm(context, "B").triggerAtTime - before;
            assertTrue(delay >= attempt * 5000L && delay < attempt * 5000L + 1000);
        }
        // A fresh RetryCache still reads three attempts, so the count lives in storage rather than
        // in the instance.
        assertEquals("kept across restarts", 3, new RetryCache(context).getEntry("B").getAttempts());
    }
}
