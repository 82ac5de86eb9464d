/*
 * Wraps one partial wake lock created under the given tag, logging each acquire and release with
 * that tag.
 */
package com.zalsavo.faar.service;

import android.content.Context;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeLockHolder {

    private static final Logger logger = LoggerFactory.getLogger(WakeLockHolder.class);

    private final PowerManager.WakeLock wakeLock;
    private final String tag;

    public WakeLockHolder(final Context context, final String tag) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        this.tag = tag;
    }

    public final void acquire() {
        logger.trace("Acquiring wakelock: {}", tag); //$NON-NLS-1$
        // Each acquire must be matched by a release: the lock is reference counted by default, so
        // it stays held until releases equal acquires.
        wakeLock.acquire();
    }

    public final void release() {
        logger.trace("Releasing wakelock: {}", tag); //$NON-NLS-1$
        wakeLock.release();
    }

}
