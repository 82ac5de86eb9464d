/*
 * Gathers the getters through which the service's parts are reached: user, place, profile,
 * location, geofence, content, plugin, sync, push and key-value components, plus several
 * processors and notifiers. It extends BackwardCompatibleProcessorFactory and re-declares two of
 * its notifier getters. Getter names often differ from the types they return, such as
 * getContentStore returning a TimeTriggerSource or getDiagnostics returning a BeaconProcessor, so
 * go by the return type.
 */
package com.zalsavo.faar.service;

import com.qlabs.beacon.BeaconProcessor;
import com.zalsavo.faar.plugin.PluginManager;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.content.ContentService;
import com.zalsavo.faar.service.content.TimeTriggerSource;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;
import com.zalsavo.faar.service.enabler.EnablerHub;
import com.zalsavo.faar.service.location.SensorEventDispatcher;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.poi.PoiSyncManager;
import com.zalsavo.faar.service.profile.ProfileManager;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.zalsavo.faar.service.push.PushDispatcher;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.place.PlaceEventsPublisher;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.internal.core.FeatureStore;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeNotifierImpl;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilters;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventNotifierImpl;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceNotifierImpl;
import com.dorrizo.usercontext.privateapi.BackwardCompatibleProcessorFactory;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;
import com.dorrizo.usercontext.privateapi.util.CorePermissionProcessor;

public interface ServiceComponent extends BackwardCompatibleProcessorFactory {

    /**
     * Returns a UserService, the type UrlBuilder.setUserProcessor takes; both names speak of a
     * user processor while the type is UserService.
     */
    UserService getUserProcessor();

    PlaceDispatcher getContextProcessor();

    PlaceEventsSink getRequestProcessor();

    UserContextProperties getUserContextProperties();

    ProfileManager getProfileProcessor();

    LocationSink getLocationProcessor();

    GeofenceDispatcher getSensorProcessor();

    UserAccount getUserCache();

    EventLogProcessor getEventLogProcessor();

    ContentService getContentProcessor();

    TimeTriggerSource getContentStore();

    SensorEventDispatcher getLocationManager();

    BeaconProcessor getDiagnostics();

    GeofenceProcessor getGeofenceProcessor();

    /**
     * Re-declared so that code holding a ServiceComponent gets the
     * UserContextPlaceEventNotifierImpl type without a cast. Java accepts this override only if
     * that type is the same as, or a subtype of, the return type declared in
     * BackwardCompatibleProcessorFactory.
     */
    @Override
    UserContextPlaceEventNotifierImpl getPlaceEventNotifier();

    /**
     * Same narrowing as above, for the place notifier, which here returns
     * UserContextPlaceNotifierImpl.
     */
    @Override
    UserContextPlaceNotifierImpl getPlaceNotifier();

    InterestsProcessor getInterestsProcessor();

    FeatureStore getCoreProcessor();

    CorePermissionProcessor getCorePermissionProcessor();

    PluginManager getPluginManager();

    LocationContext getGeofenceStore();

    UserContextInterestChangeNotifierImpl getInterestChangeNotifier();

    EnablerHub getSyncProcessor();

    PoiSyncManager getDataProcessor();

    PlaceMonitorFilters getPlaceProcessor();

    PushDispatcher getEventProcessor();

    PlaceEventsPublisher getBatchProcessor();

    KeyValueStore getKeyValueStore();

}
