/*
 * A single callback that receives the User whose credentials changed.
 */
package com.zalsavo.faar.service.user;

import com.zalsavo.faar.protocol.User;

/**
 * Told when the user's credentials change.
 */
public interface CredentialListener {

    void userCredentialChanged(User user);
}
