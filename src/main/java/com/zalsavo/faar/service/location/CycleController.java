/*
 * start marks the fix time and arms the first wakeup; each wakeup polls a fix and schedules the
 * next, while refresh reschedules without polling. Scheduling clamps the estimated time to the
 * nearest place, lets eligible listeners adjust or refresh, and then arms the alarm with the
 * possibly scaled interval. The running flag and the interval are guarded by the instance lock,
 * and after stop, later wakeups and refreshes return early.
 */
package com.zalsavo.faar.service.location;

import com.zalsavo.faar.service.WakeupAlarmScheduler;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.sensors.LocationSensor;
import com.zalsavo.faar.service.location.sensors.PlaceTimeEstimator;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the location cycles. Each wakeup polls a fix, then sets the next wakeup from the time to
 * the nearest place (kept between the minimum and maximum interval) as the cycle listeners scale
 * it.
 */
public class CycleController {
    private static final Logger log = LoggerFactory.getLogger(CycleController.class);

    /**
     * Clamp bounds in seconds: 60 s to 1800 s.
     */
    static final int MIN_INTERVAL_SECONDS = 60;
    static final int MAX_INTERVAL_SECONDS = 30 * 60;

    private final LocationSensor locationSensor;
    private final PlaceTimeEstimator placeTimeEstimator;
    private final LocationContext locationContext;
    private final List<CycleListener> cycleListeners;
    private final WakeupAlarmScheduler alarmScheduler;
    private final Runner runner;

    private boolean running;
    /**
     * Set afresh by every scheduleNext, so a value scaled earlier is overwritten at the next
     * scheduling.
     */
    private double intervalMillis;

    public CycleController(LocationSensor locationSensor, PlaceTimeEstimator placeTimeEstimator,
                           LocationContext locationContext, List<CycleListener> cycleListeners,
                           WakeupAlarmScheduler alarmScheduler, Runner runner) {
        this.locationSensor = locationSensor;
        this.placeTimeEstimator = placeTimeEstimator;
        this.locationContext = locationContext;
        this.cycleListeners = cycleListeners;
        this.alarmScheduler = alarmScheduler;
        this.runner = runner;
    }

    /** Sets the first wakeup after the minimum interval. */
    public synchronized void start() {
        running = true;
        placeTimeEstimator.markFixTime();
        // 60 * 1000L gives 60000 ms; the long literal keeps the multiplication in long.
        alarmScheduler.scheduleWakeup(MIN_INTERVAL_SECONDS * 1000L, runner);
    }

    public synchronized void stop() {
        running = false;
        // Cancels the pending wakeup for this runner; a wakeup already in progress sees running as
        // false in scheduleNext and stops there.
        alarmScheduler.cancelWakeup(runner);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Not synchronized as a whole: the sensor poll runs outside the lock, and scheduleNext checks
     * running again in case stop happened meanwhile.
     */
    public void onWakeup() {
        if (!isRunning()) {
            return;
        }
        // The result is used only for the debug log below.
        LocationFix fix = locationSensor.pollFix();
        log.debug("Cycle fix: {}", fix);
        scheduleNext(LocationTrigger.WAKEUP);
    }

    /** Sets the next wakeup again without polling, e.g. after a place event. */
    public void refresh() {
        scheduleNext(LocationTrigger.PLACE_EVENT);
    }

    /**
     * Only affects the wakeup being armed when called during scheduleNext's listener loop; from
     * another thread it waits for the lock and is then overwritten next time.
     */
    public synchronized void scaleInterval(double factor) {
        intervalMillis *= factor;
    }

    private synchronized void scheduleNext(LocationTrigger trigger) {
        if (!running) {
            return;
        }
        int seconds = placeTimeEstimator.timeToNearestPlace(locationContext);
        // E.g. 20 s becomes 60000 ms, 300 s becomes 300000 ms and 7200 s becomes 1800000 ms.
        intervalMillis = Math.min(Math.max(seconds, MIN_INTERVAL_SECONDS), MAX_INTERVAL_SECONDS) * 1000.0;
        List<LocationTrigger> triggers = Collections.singletonList(trigger);
        for (CycleListener listener : cycleListeners) {
            if (listener.isEligible(locationContext, triggers)) {
                // Wakeups call adjust and place events call refresh on each eligible listener.
                if (trigger == LocationTrigger.WAKEUP) {
                    listener.adjust(locationContext);
                } else {
                    listener.refresh(locationContext);
                }
            }
        }
        // The cast drops fractional milliseconds, e.g. 60000 * 0.75 gives 45000 ms; scaled values
        // are not clamped again.
        alarmScheduler.scheduleWakeup((long) intervalMillis, runner);
    }
}
