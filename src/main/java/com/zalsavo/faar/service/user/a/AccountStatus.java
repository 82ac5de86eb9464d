/*
 * UserAccount.getStatus returns one of these four account states.
 */
package com.zalsavo.faar.service.user.a;

/**
 * State of the user's account, in the order UserApplicationService.getStatus checks it.
 */
public enum AccountStatus {
    ENABLED,
    DISABLED,
    USER_DOES_NOT_EXIST,
    USER_NOT_REGISTERED
}
