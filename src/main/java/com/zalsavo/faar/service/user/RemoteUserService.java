/*
 * Registers and deletes the user against a REST server and keeps the server's time zone in step
 * with the device. register posts a new anonymous user, caches the server's reply and saves the
 * default time zone. unregister deletes the user remotely and then clears the cache.
 * updateTimeZone sends a PUT only when the zone has changed and the limiter allows it.
 */
package com.zalsavo.faar.service.user;

import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestDeleteWorker;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.rest.privateapi.RestPutWorker;
import com.zalsavo.faar.service.user.privateapi.UserCache;
import com.zalsavo.faar.service.user.privateapi.UserCredential;
import com.zalsavo.faar.service.util.Placeholder;
import com.dorrizo.usercontext.internal.PreferenceStore;
import com.dorrizo.usercontext.protocol.ContextConnectorError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteUserService extends AbstractUserService {
    final UserCache cache;
    private final RestCall restCall;
    private final UrlBuilder endpoints;
    static final Logger logger = LoggerFactory.getLogger(RemoteUserService.class);
    private List<String> sentTimeZones = new ArrayList<String>();
    PreferenceStore userContext;
    private TimeZoneChangeLimiter timeZoneLimiter;


    public RemoteUserService(RestCall restCall,
                             UserCache cache, UrlBuilder endpoints, UserCredential credential, PreferenceStore userContext, Placeholder placeholder,
                             TimeZoneChangeLimiter timeZoneLimiter) {
        super(cache, credential);
        this.restCall = restCall;
        this.cache = cache;
        this.endpoints = endpoints;
        this.userContext = userContext;
        this.timeZoneLimiter = timeZoneLimiter;
    }

    @Override
    public final void register(final ServiceCallback<User> callback) {
        if(!isRegistered()) {
            final User user = super.createAnonymousUser();
            // The password is captured before posting so it can be put back on the server's reply,
            // which is the copy that ends up in the cache.
            final String password = user.getPassword();
            final String url = endpoints.buildUrl();
            // Runs after the reply is cached: credential listeners hear of the server's user, then
            // the caller gets it, and only then is the default time zone saved.
            final ServiceCallback userCallback = new ServiceCallback() {

                public void failure(int errorCode, String errorMessage) {
                    callback.failure(errorCode, errorMessage);
                }

                public void success(Object object) {
                    final User u = (User) object;
                    notifyCredentialChanged(u);
                    callback.success(u);
                    userContext.saveDefaultTimeZone();

                }
            };

            new RestPostWorker<User, User>(restCall).post(url, user, User.class, new ServiceCallback() {

                public void failure(int errorCode, String errorMessage) {
                    userCallback.failure(errorCode, errorMessage);
                }

                // Caching comes before userCallback, so listeners and the caller already see the
                // new user through getUser. On failure nothing is cached, although credential
                // listeners were already told of the anonymous user.
                public void success(Object object) {
                    User u = (User)object;
                    u.setPassword(password);
                    cache.put(u);
                    userCallback.success(u);
                }
            });
        } else {
            // A user already cached as registered is returned at once, and no request is sent.
            callback.success(getUser());
        }
    }

    @Override
    public final void unregister(final ServiceCallback<Void> callback) {

        // With no cached user there is nothing to delete, so the caller gets NOT_REGISTERED_ERROR
        // and no request is made.
        if(getUser() == null) {
            callback.failure(ContextConnectorError.NOT_REGISTERED_ERROR.getErrorCode(), ContextConnectorError.NOT_REGISTERED_ERROR.getErrorMessage());
            return;
        }

        RestDeleteWorker deleteUserCall = new RestDeleteWorker(restCall);
        deleteUserCall.delete(endpoints.getUserUrl(), new ServiceCallback() {

            @Override public void success(Object result) {
                cache.clear();
                notifyUserDeleted();
                callback.success(null);
            }

            @Override public void failure(int errorCode, String errorMessage) {
                // 401, 404 and 400 are treated as the server no longer holding this user, so local
                // state is cleared and the caller gets success as for a real delete. Any other
                // code leaves the cache intact and is passed through.
                if(errorCode == HttpURLConnection.HTTP_UNAUTHORIZED || errorCode == HttpURLConnection.HTTP_NOT_FOUND
                        || errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    cache.clear();
                    notifyUserDeleted();
                    callback.success(null);

                } else {
                    callback.failure(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public final void updateTimeZone() {

        String oldTz = userContext.getUserTimeZone();
        String newTz = TimeZone.getDefault().getID();

        // A null stored zone never matches, so the first call goes on to the limiter.
        if(oldTz != null && oldTz.equals(newTz)) {
            logger.debug("Same timezone no update sent to server.");
            return;
        }
        // The limiter is asked only when the zone differs, and each query counts against it,
        // including refused ones.
        if (timeZoneLimiter.allowTimeZoneChange()) {
            logger.debug("Requesting for updating client time zone");
            sentTimeZones.add(newTz);
            String url = endpoints.buildUrlWithUserId("timezone");
            new RestPutWorker(restCall).put(url,null, new ServiceCallback() {
                public void success(Object result) {
                    logger.info("Updated client time zone successfully");
                    // Saving makes the next call see the same zone and skip; on failure nothing is
                    // saved, so a later call tries again if the limiter allows it.
                    userContext.saveDefaultTimeZone();
                }
                public void failure(int errorCode, String errorMessage) {
                    logger.error("Failed to update time zone: " +errorMessage);

                }
            });
        } else {
            logger.debug("Ignoring time zone update request");
        }
    }
}
