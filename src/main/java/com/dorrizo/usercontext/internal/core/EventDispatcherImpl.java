/*
 * Stores flags in a HashMap keyed by feature name, so a repeated name overwrites the earlier flag.
 */
package com.dorrizo.usercontext.internal.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the features' on/off flags.
 */
public class EventDispatcherImpl implements FeatureStore {

    private final Map<String, Boolean> features = new HashMap<String, Boolean>();

    /**
     * synchronized serializes writes to the HashMap, which is not thread-safe on its own.
     */
    @Override
    public synchronized void setEnabled(String feature, boolean enabled) {
        features.put(feature, enabled);
    }
}
