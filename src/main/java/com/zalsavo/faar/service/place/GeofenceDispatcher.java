package com.zalsavo.faar.service.place;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;

import java.util.List;

/**
 * Holds the current organization-place events.
 */
public interface GeofenceDispatcher {
    List<OrganizationPlaceEvent> getEvents();
}
