/*
 * Reads the status from the UserAccount on each execute call and hands it to a StatusCallback,
 * which has no failure path.
 */
package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.plugin.PluginManager;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.dorrizo.usercontext.internal.StatusCallback;

/**
 * Reports the status of the user's account.
 */
public class GetStatusRequest {
    private final UserAccount userAccount;

    public GetStatusRequest(UserAccount userAccount, PluginManager pluginManager) {
        this.userAccount = userAccount;
    }

    public void execute(StatusCallback callback) {
        callback.onStatus(userAccount.getStatus());
    }
}
