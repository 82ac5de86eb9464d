/*
 * Builds the request objects that the connectors execute, creating a new object on each call from
 * the processors the caller passes in. Only the register and terms of service requests also
 * receive a scheduler, taken from the job scheduler held since construction. Callers run the
 * returned request themselves, through execute or, for private places, through create, update or
 * delete.
 */
package com.dorrizo.usercontext.privateapi;

import com.qlabs.beacon.BeaconProcessor;
import com.zalsavo.faar.plugin.PluginManager;
import com.zalsavo.faar.service.content.ContentService;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.profile.ProfileManager;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.dorrizo.usercontext.connector.request.ContentDescriptorHistoryRequest;
import com.dorrizo.usercontext.connector.request.GetStatusRequest;
import com.dorrizo.usercontext.connector.request.LatestPlaceEventRequest;
import com.dorrizo.usercontext.connector.request.OrganizationPlaceRequest;
import com.dorrizo.usercontext.connector.request.PrivatePlaceRequest;
import com.dorrizo.usercontext.connector.request.PrivatePointOfInterestRequest;
import com.dorrizo.usercontext.connector.request.ProfileRequest;
import com.dorrizo.usercontext.connector.request.RegisterRequest;
import com.dorrizo.usercontext.connector.request.TermsOfServiceAcceptedRequest;
import com.dorrizo.usercontext.connector.request.UpdatePermissionsRequest;
import com.dorrizo.usercontext.internal.JobScheduler;

/**
 * Creates the request objects used by the connectors.
 *
 */
public class RequestFactory {
    /**
     * The scheduler is fetched from this holder each time a register or terms of service request
     * is built, not once at construction.
     */
    private final JobScheduler jobScheduler;

    public RequestFactory(final JobScheduler jobScheduler) {
        this.jobScheduler = jobScheduler;
    }

    public GetStatusRequest getGetStatusRequest(PluginManager pluginManager, UserAccount userAccount) {
        // The request's constructor takes the user account first, the reverse of this method's
        // parameter order.
        return new GetStatusRequest(userAccount, pluginManager);
    }

    public RegisterRequest getRegisterRequest(UserAccount userAccount) {
        return new RegisterRequest(userAccount, jobScheduler.getScheduler());
    }

    public PrivatePlaceRequest getPrivatePlaceRequest(UserAccount userAccount, final PlaceDispatcher placeDispatcher, GeofenceProcessor geofenceProcessor) {
        return new PrivatePlaceRequest(userAccount, placeDispatcher, geofenceProcessor);
    }

    public LatestPlaceEventRequest getLatestPlaceEventRequest(GeofenceDispatcher geofenceDispatcher,
                                                              PlaceEventsSink placeEventsSink, UserAccount userAccount,
                                                              LocationSink locationSink, PlaceDispatcher placeDispatcher, GeofenceProcessor geofenceProcessor) {
        // The six collaborators reach the request in the same order as this method's parameters.
        return new LatestPlaceEventRequest(geofenceDispatcher, placeEventsSink,
                userAccount, locationSink, placeDispatcher, geofenceProcessor);
    }

    public ContentDescriptorHistoryRequest getContentDescriptorHistoryRequest(ContentService contentService,
                                                                              UserAccount userAccount) {
        return new ContentDescriptorHistoryRequest(contentService, userAccount);
    }

    public OrganizationPlaceRequest getOrganizationPlaceRequest(UserAccount userAccount,
                                                                final LocationSink locationSink, GeofenceProcessor geofenceProcessor) {
        return new OrganizationPlaceRequest(userAccount, locationSink, geofenceProcessor);
    }

    public ProfileRequest getProfileRequest(InterestsProcessor interestsProcessor, ProfileManager profileManager) {
        return new ProfileRequest(interestsProcessor, profileManager);
    }

    public TermsOfServiceAcceptedRequest getTermsOfServiceAcceptedRequest(UserService userService,
                                                                          UserAccount userAccount) {
        // The user service, the account and a freshly fetched scheduler are handed to the request
        // together.
        return new TermsOfServiceAcceptedRequest(userService, userAccount, jobScheduler.getScheduler());
    }

    public UpdatePermissionsRequest getUpdatePermissionsRequest(UserAccount userAccount) {
        return new UpdatePermissionsRequest();
    }

    public PrivatePointOfInterestRequest getPrivatePointOfInterestRequest(final BeaconProcessor beaconProcessor, GeofenceProcessor geofenceProcessor) {
        // The beacon processor and geofence processor go straight to the request in that order.
        return new PrivatePointOfInterestRequest(beaconProcessor, geofenceProcessor);
    }
}
