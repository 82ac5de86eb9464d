/*
 * Lengthens the location cycle interval by a factor of 1.5 at night whenever the battery is not
 * fully charged. It is eligible for every context, and its refresh does nothing, so scaling
 * happens only through adjust.
 */
package com.zalsavo.faar.service.location.schedule;

import com.zalsavo.faar.service.location.CycleController;
import com.zalsavo.faar.service.location.CycleListener;
import com.zalsavo.faar.service.location.LocationTrigger;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.sensors.BatterySensor;
import com.zalsavo.faar.service.util.ServiceContext;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class NightCycleScaler implements CycleListener {
    private CycleController cycleController;
    private final BatterySensor batterySensor;

    public NightCycleScaler(ServiceContext serviceContext, BatterySensor batterySensor) {
        this.batterySensor = batterySensor;
    }

    @Override
    public final boolean isEligible(LocationContext locationContext, List<LocationTrigger> triggers) {
        return true;
    }

    @Override
    public final void adjust(LocationContext locationContext) {
        if (!batterySensor.isFullyCharged()) {
            // Uses the device's default time zone, so night follows local wall-clock time. Night
            // runs from 22:00 through 05:59: hour 23 or 3 scales the interval, hour 6 or 21 does
            // not. setCycleController must have been called first.
            Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
            calendar.setTimeInMillis(System.currentTimeMillis());
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final boolean isNight = hour < 22 && hour >= 6 ? false : true;

            if (isNight) {
                cycleController.scaleInterval(1.5);
            }
        }
    }

    public final void setCycleController(CycleController cycleController) {
        this.cycleController = cycleController;
    }

    @Override
    public final void refresh(LocationContext locationContext) {
    }
}
