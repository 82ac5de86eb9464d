package com.dorrizo.usercontext.internal.place;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.service.util.ListenerRegistry;
import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;
import com.dorrizo.usercontext.connector.mapper.PlaceMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of monitoring filters that decides, one place at a time, whether that place should be
 * monitored.
 */
public class PlaceMonitorFilters extends ListenerRegistry<ContextPlaceMonitoringFilter> {
    private static Logger LOG = LoggerFactory.getLogger(PlaceMonitorFilters.class);

    public PlaceMonitorFilters(PlaceMapper placeMapper) {
        // the mapper is not used
    }

    /**
     * Adds a new filter
     *
     * @param filter {@link ContextPlaceMonitoringFilter} to add
     */
    public final void addFilter(ContextPlaceMonitoringFilter filter) {
        add(filter);
    }

    /**
     * Remove a filter
     *
     * @param filter {@link ContextPlaceMonitoringFilter} to remove
     */
    public final void removeFilter(ContextPlaceMonitoringFilter filter) {
        remove(filter);
    }


    /**
     * Returns false if any filter rejects an organization place; a filter that throws is ignored.
     * Other places are always allowed.
     */
    public final boolean allowsPlace(Place place) {
        if (place instanceof OrganizationPlace) {
            // Mapped lazily, so with no filters registered no mapping happens, and with several it
            // is mapped only once.
            com.dorrizo.usercontext.protocol.Place apiPlace = null;
            OrganizationPlace organizationPlace = (OrganizationPlace) place;
            for (ContextPlaceMonitoringFilter filter : this) {
                if (apiPlace == null) {
                    apiPlace = PlaceMapper.map(organizationPlace);
                }
                try {
                    if (!filter.shouldMonitor(apiPlace)) {
                        // The first rejecting filter ends the check, and later filters are not
                        // asked.
                        return false;
                    }
                } catch (Exception e) {
                    LOG.warn("Place monitoring filter failed", e);
                }
            }
        }
        return true;
    }
}
