/*
 * Manages the registration of an app under the already registered user and reports the resulting
 * account status. register posts the app's credentials, stores the returned record in
 * applicationCache, turns on the SUBSCRIPTION feature and signals a permission change;
 * userDeleted, the UserDeletionListener callback, undoes all of that. The first cached entry is
 * treated as the current application, and the status and id queries read it. Credentials the
 * server refuses with code 10000 are remembered, so later attempts with them are refused locally.
 */
package com.zalsavo.faar.service.user.a;

import com.zalsavo.faar.protocol.Application;
import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.CallbackRegistry;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.user.UserDeletionListener;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.util.WeakListenerRegistry;
import com.dorrizo.usercontext.ContentListener;
import com.dorrizo.usercontext.internal.PreferenceStore;
import com.dorrizo.usercontext.internal.core.FeatureStore;
import com.dorrizo.usercontext.internal.core.content.privateapi.UserContextContentEventListener;
import com.dorrizo.usercontext.protocol.ApplicationCredentials;
import com.dorrizo.usercontext.protocol.ContextConnectorError;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserApplicationService extends CallbackRegistry<UserApplication>
        implements UserAccount, UserDeletionListener {
    static final Logger logger = LoggerFactory.getLogger(UserApplicationService.class);

    private final UserService userService;
    /**
     * Holds the app records returned by the server; only entry 0 is consulted.
     */
    final UserInterestProvider applicationCache;
    /**
     * Applications refused with error 10000, checked before each registration request.
     */
    final UserInterestStore invalidApplicationList;
    private final RestCall restCall;
    private final UrlBuilder endpoints;
    private final RestGetWorker<UserApplication[]> getWorker;
    final FeatureStore featureStore;
    private final ContentListenerList contentListeners = new ContentListenerList();
    private final UserListenerList userListeners = new UserListenerList();
    /**
     * Told of permission changes after a registration or deletion; it can be replaced through
     * setContentListener.
     */
    UserContextContentEventListener contentListener;
    private final PreferenceStore userContextClient;

    public UserApplicationService(UserService userService, UserInterestProvider applicationCache, UserInterestStore unregisteredApplicationCache, RestCall restCall, UrlBuilder endpoints,
                                  UserContextContentEventListener contentListener, FeatureStore featureStore, PreferenceStore client, RestGetWorker<UserApplication[]> getter) {

        this.restCall = restCall;
        this.endpoints = endpoints;
        this.userContextClient = client;
        this.getWorker = getter;
        this.userService = userService;
        this.applicationCache = applicationCache;
        this.invalidApplicationList = unregisteredApplicationCache;
        this.contentListener = contentListener;
        this.featureStore = featureStore;

    }


    public final void setContentListener(UserContextContentEventListener listener) {
        this.contentListener = listener;
    }

    /**
     * True only when the current entry carries an application id; with an empty cache the
     * placeholder from currentApplication has none, so the result is false.
     */
    public final boolean isRegistered() {
        UserApplication currentApplication = currentApplication();
        if(currentApplication.getApplicationId() != null)
            return true;
        return false;
    }

    @Override public final boolean exists() {
        return userService.isRegistered();
    }

    @Override public final boolean isAuthenticated() {
        return getStatus() == AccountStatus.ENABLED;
    }


    /**
     * With an empty cache a new, uncached UserApplication is returned, so callers get an object
     * with null ids rather than null itself.
     */
    private UserApplication currentApplication() {
        if(applicationCache.getAll().size() > 0) {
            return applicationCache.getAll().get(0);
        } else {
            return new UserApplication();
        }
    }

    public final void register(final ApplicationCredentials credentials,
                               final ServiceCallback<ApplicationCredentials> callback) {

        // Needs a registered user; without one the failure goes through the callback and no
        // request is sent.
        if(!userService.isRegistered()) {
            callback.failure(ContextConnectorError.NOT_REGISTERED_ERROR.getErrorCode(), ContextConnectorError.NOT_REGISTERED_ERROR.getErrorMessage());
            return;
        }
        final Application application = new Application();
        application.setApiKey(credentials.getApiKey());
        application.setFingerprint(credentials.getFingerprint());
        application.setIdentifier(credentials.getPackageName());
        application.setPlatform("android");
        //custom opt in
        application.setCustomOptIn(credentials.isCustomOptIn());

        // Credentials refused earlier are stopped here with the same code 10000 the server used,
        // so repeated attempts with the same application are answered locally.
        if(invalidApplicationList.contains(application)) {
            logger.error("Not processing registration request. Application trying to register with wrong credentials");
            callback.failure(10000, "Bad credentials");
            return;
        }
        logger.debug("Executing registration request.");
        new RestPostWorker<Application, UserApplication>(restCall).post(endpoints.buildUrlWithUserId("application"), application, UserApplication.class, new ServiceCallback() {
            @Override public void success(Object result) {
                UserApplication storedApplication = (UserApplication) result;
                logger.debug(String.format(
                        "Application with package name: %s sucessfully registered with UserContext", credentials.getPackageName()));
                // The record is cached before the caller hears of success, so getStatus called
                // from the callback already sees it. The SUBSCRIPTION feature is enabled whatever
                // the record's subscription permission.
                applicationCache.add(storedApplication);
                callback.success(credentials);
                notifyListeners(storedApplication);
                notifyContentListeners();
                featureStore.setEnabled("SUBSCRIPTION", true);
                contentListener.notifyPermissionChanged();
            }

            @Override public void failure(int errorCode, String errorMessage) {
                logger.error(errorMessage);
                // Only code 10000 marks the application invalid; other failures leave it free to
                // retry.
                if(errorCode == 10000) {
                    logger.info(String.format("Organization with package %s is added to list of invalid applications",credentials.getPackageName()));
                    invalidApplicationList.add(application);
                }
                callback.failure(errorCode, errorMessage);
            }
        });


    }

    /**
     * False without an application id; otherwise the current entry's subscription permission
     * decides.
     */
    public final boolean isSubscriptionEnabled() {
        if(isRegistered()) {
            UserApplication currentApplication = currentApplication();
            return currentApplication != null && currentApplication.isSubscriptionPermission();
        }
        return false;
    }


    public final long getApplicationId() {

        UserApplication currentApplication = currentApplication();

        // The stored Long is unboxed on return, so a missing id is turned into
        // IllegalStateException first.
        if (currentApplication.getApplicationId() == null) {
            throw new IllegalStateException("No organization yet");
        }
        return currentApplication.getApplicationId();
    }


    public final long getOrganizationId() {

        UserApplication currentApplication = currentApplication();
        // Same guard as getApplicationId, applied to the organization id.
        if(currentApplication.getOrganizationId() == null) {
            throw new IllegalStateException("No organization yet");
        }

        return currentApplication.getOrganizationId();
    }

    /**
     * Checks run from coarse to fine, and the first that fails decides. For a registered user
     * whose cached app has an id but no subscription permission, the result is DISABLED.
     */
    @Override public final AccountStatus getStatus() {
        if (!userService.isRegistered()) {
            return AccountStatus.USER_DOES_NOT_EXIST;
        }
        if (!isRegistered()) {
            return AccountStatus.USER_NOT_REGISTERED;
        }
        if (!isSubscriptionEnabled()) {
            return AccountStatus.DISABLED;
        }
        return AccountStatus.ENABLED;
    }



    @Override public final void userDeleted() {
        // The cache is cleared before listeners run, so any listener that queries status sees no
        // application.
        applicationCache.clear();
        for(ApplicationUserListener listener : userListeners) {
            try {
                listener.userRemoved();
            } catch (Exception e) {
                // A listener failure is logged with its class's simple name, and the loop goes on
                // to the remaining listeners.
                String tag = listener.getClass().getSimpleName();
                logger.error("Listener failed: {}", tag, e);
            }
        }
        // Reverses the feature flag and permission signal set by a successful registration.
        featureStore.setEnabled("SUBSCRIPTION", false);
        contentListener.notifyPermissionChanged();
    }

    @Override
    public final void fetchApplications(final ServiceCallback<List<UserApplication>> callback) {
        // The fetched list goes straight to the caller and does not touch applicationCache.
        getWorker.get(endpoints.buildUrlWithUserId("application"), UserApplication[].class, new ServiceCallback<UserApplication[]>() {
            @Override public void success(UserApplication[] result) {
                // Arrays.asList gives a fixed-size list backed by the array, so callers can't add
                // or remove entries.
                callback.success(Arrays.asList(result));
            }
            @Override public void failure(int errorCode, String errorMessage) {
                // The code is also prefixed to the message: 500 with "Server error" arrives as
                // "[500] Server error".
                callback.failure(errorCode, "["+errorCode+"] " + errorMessage);
            }
                });
    }

    @Override public final void addUserListener(ApplicationUserListener listener) {
        userListeners.addListener(listener);
    }

    protected final void notifyContentListeners() {
        // Content listeners receive no event here.
        for (Object l : contentListeners) {
        }
    }

    @Override
    public final void refreshUserContext() {
        // Delegates to the preference store's custom opt-in switch; nothing else is refreshed
        // here.
        userContextClient.enableCustomOptIn();
    }

    /**
     * Typed registries, one per listener kind.
     */
    protected final class ContentListenerList extends WeakListenerRegistry<ContentListener> {
    }

    protected final class UserListenerList extends WeakListenerRegistry<ApplicationUserListener> {
    }
}
