/*
 * Filters are added and removed through InternalPlaceConnector, and each one judges a single
 * Place.
 */
package com.dorrizo.usercontext;

import com.dorrizo.usercontext.protocol.Place;

/**
 * Decides whether an organization place is monitored.
 */
public interface ContextPlaceMonitoringFilter {

    boolean shouldMonitor(Place place);
}
