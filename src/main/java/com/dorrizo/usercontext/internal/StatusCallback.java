/*
 * Has a single method and no failure path, and GetStatusRequest calls it within execute.
 */
package com.dorrizo.usercontext.internal;

import com.zalsavo.faar.service.user.a.AccountStatus;

/**
 * Receives the account status a status request reads.
 */
public interface StatusCallback {

    void onStatus(AccountStatus status);
}
