/*
 * Immutable hour-and-minute pair, read as a 24-hour clock time by TimeWindowCalculator; the values
 * are not range-checked.
 */
package com.zalsavo.faar.jobs.impl;

public final class TimeOfDay {
    private final int hour;
    private final int minute;

    public TimeOfDay(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }
    public final int getHour() {
        return hour;
    }
    public final int getMinute() {
        return minute;
    }
}
