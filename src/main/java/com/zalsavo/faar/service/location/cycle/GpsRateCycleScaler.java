package com.zalsavo.faar.service.location.cycle;

import com.qlabs.gps.rate.GpsRateCalculator;
import com.zalsavo.faar.service.location.CycleController;
import com.zalsavo.faar.service.location.CycleListener;
import com.zalsavo.faar.service.location.LocationTrigger;
import com.zalsavo.faar.service.location.context.LocationContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This cycle scaler gets from the GPS rate calculator how many seconds GPS requests took in the last hour.
 * If this is greater than 60, the cycle interval is scaled up by rate / 60.
 */
public class GpsRateCycleScaler implements CycleListener {
    private static final Logger log = LoggerFactory.getLogger(GpsRateCycleScaler.class);

    private final GpsRateCalculator rateSource;
    private CycleController cycleController;

    public GpsRateCycleScaler(GpsRateCalculator rateSource) {
        this.rateSource = rateSource;
    }

    @Override
    public final boolean isEligible(LocationContext locationContext, List<LocationTrigger> triggers) {
        return true;
    }

    @Override
    public final void adjust(LocationContext locationContext) {
        // getRate() is divided by 60, so a rate of 90 gives a factor of 1.5. Any rate of 60 or
        // less leaves the interval unchanged.
        double ratePerMinute = rateSource.getRate() / 60.0;

        if (ratePerMinute > 1) {
            log.debug("Scaling cycle interval by {} because of high GPS rate: {}", ratePerMinute, rateSource.getRate());
            // setCycleController must be called before the first adjust that reaches this line.
            // Otherwise cycleController is still null here.
            cycleController.scaleInterval(ratePerMinute);
        }
    }

    public final void setCycleController(CycleController cycleController) {
        this.cycleController = cycleController;
    }

    @Override
    public final void refresh(LocationContext locationContext) {
        // refresh applies the same rate-based scaling as adjust.
        adjust(locationContext);
    }
}
