/*
 * Registers users only on the device: register builds an anonymous user, stamps its id with the
 * current time in milliseconds, caches it and answers the callback at once. unregister is rejected
 * as unsupported, and time zone updates do nothing.
 */
package com.zalsavo.faar.service.user;

import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.NoopListener;
import com.zalsavo.faar.service.user.privateapi.UserCache;
import com.zalsavo.faar.service.user.privateapi.UserCredential;
import com.qualcomm.util.callback.Callbacks;

public final class LocalUserService extends AbstractUserService {

    /**
     * Kept here as well because the parent's cache field is private.
     */
    private final UserCache cache;

    public LocalUserService(NoopListener listener, UserCache cache, UserCredential credential) {
        super(cache, credential);
        this.cache = cache;
    }

    @Override
    public final void register(ServiceCallback<User> callback) {
        User anonymousUser = createAnonymousUser();
        anonymousUser.setId(System.currentTimeMillis());
        cache.put(anonymousUser);
        callback.success(anonymousUser);
    }

    @Override
    public final void unregister(ServiceCallback<Void> callback) {
        Callbacks.rejectUnsupported(callback);
    }

    @Override public final void updateTimeZone() {
    }
}
