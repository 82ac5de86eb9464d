package com.dorrizo.usercontext.privateapi;

import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.LocationFixListener;
import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * The event log interface for storing {@link ClientEvent}s and uploading the log to the server.
 */
public interface EventLogProcessor extends LocationFixListener {
    /**
     * Name of the event log file.
     */
    public static final String FILE_NAME = "eventlog.log";
    public static final String EVENT_LOG_SOURCE = "source";

    /**
     * Asynchronously uploads log to server. The result is reported to the callback.
     */
    public void uploadLogsToServer(ServiceCallback<String> callback);

    /**
     * Set the user application processor to load user information for logging clients events
     *
     * @param userApplicationProcessor user application processor of user
     */
    public void setUserApplicationProcessor(UserAccount userApplicationProcessor);

    /**
     * Make sure call {@link #setUserApplicationProcessor} before calling logClientEvent()
     *
     * @param event {@link ClientEvent}s that needs to be stored.
     */
    public void logClientEvent(ClientEvent event);
}
