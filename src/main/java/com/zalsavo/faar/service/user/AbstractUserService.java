/*
 * Holds the state shared by the user services: the cached user, the credential source and two
 * listener lists that subclasses fire. Subclasses build an anonymous user with
 * createAnonymousUser, which takes fresh credentials and tells credential listeners, and then
 * decide how to store it and when to announce a deletion. Both registration state and the current
 * user are read straight from the cache.
 */
package com.zalsavo.faar.service.user;

import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.protocol.UserRole;
import com.zalsavo.faar.service.user.privateapi.UserCache;
import com.zalsavo.faar.service.user.privateapi.UserCredential;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUserService implements UserService {
    private Logger logger = LoggerFactory.getLogger(AbstractUserService.class);

    private final UserCache cache;
    private final UserCredential credential;
    private final List<UserDeletionListener> userListeners;
    private final List<CredentialListener> credentialListeners;

    public AbstractUserService(UserCache cache, UserCredential credential) {
        this.cache = cache;
        this.credential = credential;
        this.userListeners = new ArrayList<UserDeletionListener>();
        this.credentialListeners = new ArrayList<CredentialListener>();
    }


    /**
     * True when the cached user reports itself as anonymous or as registered; the cache is read a
     * second time for the registered check, and an empty cache gives false.
     */
    @Override public final boolean isRegistered() {
        User anonymous = cache.get();
        User registered;
        return (anonymous != null && anonymous.amIAnonymous())
        || ((registered = cache.get()) != null && registered.amIRegistered());
    }

    @Override public final User getUser() {
        return cache.get();
    }

    @Override
    public final void addUserListener(final UserDeletionListener listener) {
        userListeners.add(listener);
    }

    @Override
    public final void addCredentialListener(final CredentialListener listener) {
        credentialListeners.add(listener);
    }


    /**
     * An exception from a credential listener is not caught, so it reaches the caller and the
     * listeners after it are skipped.
     */
    protected final void notifyCredentialChanged(User user) {
        for(CredentialListener listener : credentialListeners) {
            listener.userCredentialChanged(user);
        }
    }

    /**
     * Unlike credential notification, each deletion listener is isolated: a failure is logged and
     * the loop moves on to the rest.
     */
    protected final void notifyUserDeleted() {
        for(UserDeletionListener listener : userListeners) {
            try {
                listener.userDeleted();
            } catch (Exception e) {
                logger.error("Listener failed", e);
            }
        }
    }

    /**
     * The reset runs before the username and password are read, so the new user carries the
     * credentials present after the reset; listeners hear of it before the caller stores or sends
     * it.
     */
    final User createAnonymousUser() {
        credential.reset();
        User user = new User();
        user.setEmail(credential.getUsername());
        user.setPassword(credential.getPassword());
        user.setRole(UserRole.ANONYMOUS.toString());
        notifyCredentialChanged(user);
        return user;
    }
}
