/*
 * Holds the one process-wide Wi-Fi source in a static field set by a platform subclass; close just
 * clears it.
 */
package com.qualcomm.denali.contextEngineService.dataAbstraction;

/**
 * The process-wide Wi-Fi source; a platform implementation installs itself as manager.
 */
public abstract class WifiManager {

    protected static WifiManager manager;

    /** Drops the current manager. */
    public static void close() {
        manager = null;
    }
}
