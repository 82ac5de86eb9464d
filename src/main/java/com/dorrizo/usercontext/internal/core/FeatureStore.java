/*
 * Implemented by EventDispatcherImpl, which records each flag by feature name.
 */
package com.dorrizo.usercontext.internal.core;

/**
 * Switches named features on or off.
 */
public interface FeatureStore {

    void setEnabled(String feature, boolean enabled);
}
