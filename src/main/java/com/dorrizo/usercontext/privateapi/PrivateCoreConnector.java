package com.dorrizo.usercontext.privateapi;

import android.content.Context;

import com.zalsavo.faar.service.UserContextService;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.dorrizo.usercontext.privateapi.places.GeofenceDebugProcessor;
import com.dorrizo.usercontext.privateapi.util.CorePermissionProcessor;

/**
 * A common connector to get processors from the core service.
 *
 */

public class PrivateCoreConnector {

    private UserContextService coreService;

    /**
     * Every getter delegates to the UserContextService instance obtained for this application
     * context.
     */
    public PrivateCoreConnector(Context applicationContext) {
        coreService = UserContextService.getInstance(applicationContext);
    }

    public void release() {
    }

    /**
     * The core service is already obtained in the constructor, so startup is complete and the
     * listener is called at once.
     */
    public void addStartupListener(PrivateCoreConnectorStartupListener listener) {
        listener.startupComplete(this);
    }

    public EventLogProcessor getEventLogProcessor() {
        return coreService.getEventLogProcessor();
    }

    public CorePermissionProcessor getCorePermissionProcessor() {
        return coreService.getCorePermissionProcessor();
    }

    public GeofenceProcessor getGeofenceProcessor() {
        return coreService.getGeofenceProcessor();
    }

    public InterestsProcessor getInterestsProcessor() {
        return coreService.getInterestsProcessor();
    }

    public GeofenceDebugProcessor getGeofenceDebugProcessor(){
        return coreService.getGeofenceDebugProcessor();
    }
}
