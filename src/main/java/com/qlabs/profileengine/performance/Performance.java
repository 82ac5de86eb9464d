package com.qlabs.profileengine.performance;

/**
 * Performance figures of the profile engine.
 */
public interface Performance {
}
