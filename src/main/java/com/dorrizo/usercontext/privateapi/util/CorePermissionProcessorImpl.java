/*
 * Keeps no flag of its own: each isEnabled call asks the UserAccount again, so the answer follows
 * account changes.
 */
package com.dorrizo.usercontext.privateapi.util;

import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * Enabled while the app's registration grants the subscription.
 */
public class CorePermissionProcessorImpl implements CorePermissionProcessor {

    private final UserAccount userAccount;

    public CorePermissionProcessorImpl(UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    @Override
    public boolean isEnabled() {
        return userAccount.isSubscriptionEnabled();
    }
}
