/*
 * Implemented by UserCredentialsImpl; the getters return the current pair, which reset may change.
 */
package com.zalsavo.faar.service.user.privateapi;

/**
 * The username and password the user authenticates with.
 */
public interface UserCredential {

    String getUsername();

    String getPassword();

    /**
     * Replaces username and password with newly generated ones.
     */
    void reset();
}
