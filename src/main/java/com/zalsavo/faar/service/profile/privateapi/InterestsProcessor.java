/*
 * Declares a permission setter, a profiling-allowed query, and a getter and setter for the
 * runnable flag.
 */
package com.zalsavo.faar.service.profile.privateapi;

/**
 * The interests switches: permission and run state.
 */
public interface InterestsProcessor {
    void setPermissionState(boolean state);

    boolean isProfilingAllowed();

    boolean isRunnable();

    void setRunnable(boolean runnable);
}
