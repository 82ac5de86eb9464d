/*
 * Holds the one process-wide location source in a static field that a platform subclass sets;
 * close only clears the field.
 */
package com.qualcomm.denali.contextEngineService.dataAbstraction;

/**
 * The process-wide source of location fixes; a platform implementation installs itself as
 * factory.
 */
public abstract class LocationFactory {

    protected static LocationFactory factory;

    /** Drops the current factory. */
    public static void close() {
        factory = null;
    }
}
