/*
 * Holds the current username and password in memory. The cache is read only once, in the
 * constructor, and reset never writes back to it.
 */
package com.zalsavo.faar.service.user.privateapi;

import com.zalsavo.faar.protocol.User;

import java.util.UUID;

/**
 * Starts from the cached user's email and password; without a cached user, from a generated
 * address "uuid@emailDomain" and a random password.
 */
public final class UserCredentialsImpl implements UserCredential {
    private final String emailDomain;
    private String username;
    private String password;

    public UserCredentialsImpl(UserCache cache, String uuid, String emailDomain) {
        this.emailDomain = emailDomain;
        User user = cache.get();
        if (user != null) {
            username = user.getEmail();
            password = user.getPassword();
        } else {
            generate(uuid);
        }
    }

    @Override public final String getUsername() {
        return username;
    }

    @Override public final String getPassword() {
        return password;
    }

    @Override public final void reset() {
        // Uses a fresh random UUID, not the one given to the constructor, so the username changes
        // as well as the password.
        generate(UUID.randomUUID().toString());
    }

    private void generate(String uuid) {
        // For uuid u and domain d this gives username u@d; the password is a separate random UUID
        // string.
        username = uuid + "@" + emailDomain;
        password = UUID.randomUUID().toString();
    }
}
