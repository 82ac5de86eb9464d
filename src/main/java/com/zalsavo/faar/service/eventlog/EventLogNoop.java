/*
 * Implements EventLogProcessor with empty bodies, so fixes, events and the user processor are all
 * ignored.
 */
package com.zalsavo.faar.service.eventlog;

import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

/**
 * The event log of client-only mode: nothing is logged or uploaded.
 */
public final class EventLogNoop implements EventLogProcessor {

    @Override
    public void notifyFix(LocationFix fix) {
    }

    @Override
    public void uploadLogsToServer(ServiceCallback<String> callback) {
    }

    @Override
    public void setUserApplicationProcessor(UserAccount userApplicationProcessor) {
    }

    @Override
    public void logClientEvent(ClientEvent event) {
    }
}
