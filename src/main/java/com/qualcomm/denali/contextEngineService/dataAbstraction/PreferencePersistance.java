/*
 * Contract for boolean settings stored by key, where reading a key that was never stored returns
 * the caller's default.
 */
package com.qualcomm.denali.contextEngineService.dataAbstraction;

/**
 * Persistent boolean settings of the engine, keyed by plugin name.
 */
public interface PreferencePersistance {
    boolean getBoolean(String key, boolean defaultValue);

    void setBoolean(String key, boolean value);

    /** Removes every stored setting. */
    void clear();
}
