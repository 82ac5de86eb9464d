/*
 * Declares the application-registration side of the user: state queries, registration with
 * credentials, fetching applications, and two kinds of listener. The state queries cover
 * registration, existence, authentication, status, ids and subscription. Results of register and
 * fetchApplications come back through ServiceCallback rather than as return values.
 */
package com.zalsavo.faar.service.user.a;

import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.ContentSource;
import com.zalsavo.faar.service.ServiceCallback;
import com.dorrizo.usercontext.internal.core.content.privateapi.UserContextContentEventListener;
import com.dorrizo.usercontext.protocol.ApplicationCredentials;

import java.util.List;

/**
 * The application registration of the current user. Listeners added through addListener get each
 * newly registered UserApplication.
 */
public interface UserAccount extends ContentSource<UserApplication> {

    /**
     * A single listener that is set and replaced, unlike the listeners that are added.
     */
    void setContentListener(UserContextContentEventListener listener);

    /**
     * True when an application is registered for the user.
     */
    boolean isRegistered();

    /**
     * True when a user exists.
     */
    boolean exists();

    /**
     * True when the account status is ENABLED.
     */
    boolean isAuthenticated();

    void register(ApplicationCredentials credentials, ServiceCallback<ApplicationCredentials> callback);

    boolean isSubscriptionEnabled();

    long getApplicationId();

    long getOrganizationId();

    AccountStatus getStatus();

    void fetchApplications(ServiceCallback<List<UserApplication>> callback);

    /**
     * Such listeners are told through userRemoved; they are separate from the content listener set
     * above.
     */
    void addUserListener(ApplicationUserListener listener);

    void refreshUserContext();
}
