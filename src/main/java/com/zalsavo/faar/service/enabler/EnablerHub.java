/*
 * Subscribes itself to the screen monitor at construction. On each screen change it re-reads the
 * screen state and passes it to every registered enabler with a null activity.
 */
package com.zalsavo.faar.service.enabler;

import com.zalsavo.faar.service.appstate.LocationEnabler;
import com.zalsavo.faar.service.location.sensors.ScreenStateMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground (the screen is on) and tells the registered
 * enablers on every change.
 */
public class EnablerHub implements ScreenStateMonitor.ScreenListener {
    private final ScreenStateMonitor screenStateMonitor;
    /**
     * Copy-on-write, so enablers can register while a change is being broadcast without disturbing
     * the loop; an enabler registered twice is notified twice.
     */
    private final List<LocationEnabler> enablers = new CopyOnWriteArrayList<LocationEnabler>();

    public EnablerHub(ScreenStateMonitor screenStateMonitor) {
        this.screenStateMonitor = screenStateMonitor;
        screenStateMonitor.addListener(this);
    }

    public void register(LocationEnabler enabler) {
        enablers.add(enabler);
    }

    public boolean isInForeground() {
        return screenStateMonitor.isScreenOn();
    }

    @Override
    public void onScreenChanged() {
        // Read once before the loop, so every enabler gets the same value even if the screen flips
        // during the broadcast.
        boolean foreground = isInForeground();
        for (LocationEnabler enabler : enablers) {
            enabler.activityChange(null, foreground);
        }
    }
}
