/*
 * Tracks whether the screen is on by listening for the system screen-on and screen-off broadcasts,
 * caching the result and telling registered listeners after each change. The constructor registers
 * both receivers and then seeds the cached value from PowerManager, so isScreenOn has a value
 * before any broadcast arrives.
 */
package com.zalsavo.faar.service.location.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.zalsavo.faar.service.util.ListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenStateMonitor {
    private static final Logger log = LoggerFactory.getLogger(ScreenStateMonitor.class);

    private boolean screenOn = false;
    private final Context context;
    private ScreenListenerList listeners;

    /**
     * Each receiver still checks the action although its filter admits only one. It updates the
     * flag before notifying, so listeners that call isScreenOn see the new value.
     */
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                log.debug("--- Screen ON: ");
                screenOn = true;
                listeners.notifyListeners();
            }
        }
    };

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                log.debug("--- Screen OFF: ");
                screenOn = false;
                listeners.notifyListeners();
            }
        }
    };

    /**
     * The receivers are field initializers created before this body runs, but they only read
     * listeners when a broadcast arrives, after it has been assigned here.
     */
    public ScreenStateMonitor(Context context) {
        this.context = context;
        listeners = new ScreenListenerList();
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        this.context.registerReceiver(screenOffReceiver, screenOffFilter);
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        this.context.registerReceiver(screenOnReceiver, screenOnFilter);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        screenOn = powerManager.isScreenOn();
    }


    public final boolean isScreenOn() {
        return this.screenOn;
    }


    public final void addListener(ScreenListener listener) {
        listeners.addListener(listener);
    }


    /**
     * notifyListeners runs inside onReceive, so each listener is called on the thread delivering
     * the broadcast and must read the new state itself.
     */
    protected final class ScreenListenerList extends ListenerList<ScreenListener> {

        /**
         * Listeners receive no state. The current value is available from isScreenOn.
         */
        public final void notifyListeners() {
            for (ScreenListener screenListener : this) {
                screenListener.onScreenChanged();
            }
        }

    }


    public interface ScreenListener {
        void onScreenChanged();
    }
}
