/*
 * Registered through UserAccount.addUserListener; has one callback that takes no arguments.
 */
package com.zalsavo.faar.service.user.a;

/**
 * Told when the user, and with it the application registration, has been removed.
 */
public interface ApplicationUserListener {

    void userRemoved();
}
