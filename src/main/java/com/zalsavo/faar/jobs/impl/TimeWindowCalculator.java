/*
 * Turns daily clock times into absolute moments in the given time zone and picks a random trigger
 * moment inside a daily window. Each time is mapped to its next future occurrence. The window's
 * start is pulled in to now when the current time already lies inside the window.
 */
package com.zalsavo.faar.jobs.impl;

import com.zalsavo.faar.service.util.TimeUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class TimeWindowCalculator {
    private final TimeZone timeZone;
    public TimeWindowCalculator(TimeUtil util, TimeZone timeZone) {
        this.timeZone = timeZone;
    }
    private long nextOccurrenceMillis(TimeOfDay time) {
        int hour = time.getHour();
        int minute = time.getMinute();
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        // A time already reached today moves to tomorrow. For example, at 14:30 the time 04:05
        // becomes tomorrow at 04:05:00.000, and at exactly 04:05 it also moves to tomorrow.
        if (currentHour > hour) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else if (currentHour == hour && currentMinute >= minute) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
    // Random moment between the next occurrences of both times; starts now when already inside the window
    public final long randomTimeInWindow(TimeOfDay windowStart, TimeOfDay windowEnd) {
        long rangeStart = nextOccurrenceMillis(windowStart);
        long rangeEnd = nextOccurrenceMillis(windowEnd);
        // At 10:00 with a 04:05 to 23:55 window, the start has passed but the end has not, so the
        // range runs from now to today's 23:55. At 02:00 the range is today's 04:05 to 23:55.
        if (isPastStartTime(windowStart) && !isPastStartTime(windowEnd)) {
            rangeStart = System.currentTimeMillis();
        }
        // Math.random returns a value in [0, 1), so when rangeEnd is later than rangeStart the
        // result is at or after rangeStart and before rangeEnd.
        return (long) (Math.random() * (rangeEnd - rangeStart) + rangeStart);
    }
    private boolean isPastStartTime(TimeOfDay time) {
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        calendar.setTimeInMillis(System.currentTimeMillis());
        boolean passed = false;
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        if (currentHour > time.getHour()) {
            passed = true;
        } else if (currentHour == time.getHour() && currentMinute >= time.getMinute()) {
            passed = true;
        }
        return passed;
    }
}
