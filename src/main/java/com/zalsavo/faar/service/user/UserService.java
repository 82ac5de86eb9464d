package com.zalsavo.faar.service.user;

import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.service.ServiceCallback;

/**
 * User lifecycle service. RemoteUserService implements it against the server, and LocalUserService
 * keeps the user in the local cache only. Listeners added here are notified on credential resets
 * and user deletion.
 */
public interface UserService {

    /**
     * Registers a new user with FaaR or returns the current user
     * if registered already. Any errors are returned to the callback
     * @param callback - a user registration callback
     */
    void register(ServiceCallback<User> callback);

    /**
     * Discovers if a user is registered
     * @return true/false if a user is registered
     */
    boolean isRegistered();

    /**
     * Retrieves the registered user
     * @return the user registered or null if no user is registered
     */
    User getUser();

    /**
     * Updates time zone to server, if enabled. This happens no more than three times within a 6hr window.
     */
    void updateTimeZone();


    /**
     * Registers your class to notify you when a user is deleted
     * @param listener - your class that wants to be notified of user deletion
     */
    void addUserListener(final UserDeletionListener listener);

    /**
     * Registers your class to notify you when the credentials change
     * @param listener - your class that wants to be notified of credential changes
     */
    void addCredentialListener(final CredentialListener listener);

    /**
     * Unregisters the current user.
     * @param callback - the callback to call with the result of the call
     */
    void unregister(final ServiceCallback<Void> callback);
}
