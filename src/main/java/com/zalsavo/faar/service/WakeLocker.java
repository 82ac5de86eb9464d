/*
 * Receives the wakeup broadcast for one runner and runs the controller's wakeup cycle on a new
 * thread under a partial wake lock. registerReceiver must be called for broadcasts to arrive. The
 * action it listens for is the package name, a dot and the runner name, the same action
 * WakeupAlarmScheduler puts on its alarm intents.
 */
package com.zalsavo.faar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalsavo.faar.service.location.CycleController;
import com.zalsavo.faar.service.location.Runner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeLocker extends BroadcastReceiver {

    static final Logger logger = LoggerFactory.getLogger(WakeLocker.class);

    final CycleController cycleController;
    private final Runner runner;

    WakeLockHolder wakeLockHolder;
    private String wakeLockTag;

    public WakeLocker(final CycleController controller, final Runner runner) {
        cycleController = controller;
        this.runner = runner;
    }

    /** {@inheritDoc} */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        logger.trace("WakeLocker received intent - package: {}  action: {}", intent.getPackage(), action);
        // The holder is made on the first broadcast, since a Context is only available here, and
        // is reused by later ones.
        if (wakeLockHolder == null) {
            wakeLockHolder = new WakeLockHolder(context, getWakeLockTag());
        }
        // The lock is taken before onReceive returns, so the CPU cannot sleep before the cycle
        // starts. The wakeup cycle runs on its own thread while holding it.
        wakeLockHolder.acquire();
        new Thread(getWakeLockTag()) {
            @Override
            public void run() {
                try {
                    cycleController.onWakeup();
                } finally {
                    // Releasing in finally keeps acquires and releases paired even when onWakeup
                    // throws.
                    wakeLockHolder.release();
                }
            }
        }.start();
    }

    public final void registerReceiver(final Context context) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(context.getPackageName() + '.' + runner.name());
        context.registerReceiver(this, filter);
        logger.debug("Registered receiver for runner {}", runner.name()); //$NON-NLS-1$
    }

    /**
     * Built once and cached: a runner named X gives WakeLocker X, which names both the lock and
     * the thread.
     */
    private String getWakeLockTag() {
        if (wakeLockTag == null) {
            wakeLockTag = WakeLocker.class.getSimpleName() + ' ' + runner.name();
        }
        return wakeLockTag;
    }
}
