/*
 * Implements UserAccount with no backing: most queries throw UnsupportedOperationException,
 * register rejects its callback as unsupported, both ids read 0, and a new content listener is
 * ignored. Code holding this account can safely use only the id getters, setContentListener and
 * register, because every other call throws.
 */
package com.zalsavo.faar.service.user.a;

import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.CallbackRegistry;
import com.zalsavo.faar.service.ServiceCallback;
import com.qualcomm.util.callback.Callbacks;
import com.dorrizo.usercontext.internal.core.content.privateapi.UserContextContentEventListener;
import com.dorrizo.usercontext.protocol.ApplicationCredentials;

import java.util.List;

public final class DisabledApplicationService extends CallbackRegistry<UserApplication> implements UserAccount {

    public DisabledApplicationService() {
    }

    public final void setContentListener(UserContextContentEventListener listener) {
    }

    public final boolean isRegistered() {
        throw new UnsupportedOperationException();
    }

    @Override public final boolean exists() {
        throw new UnsupportedOperationException();
    }

    @Override public final boolean isAuthenticated() {
        throw new UnsupportedOperationException();
    }

    /**
     * The failure reaches the caller through the callback rather than as an exception, unlike the
     * other calls here.
     */
    public final void register(ApplicationCredentials credentials, ServiceCallback<ApplicationCredentials> callback) {
        Callbacks.rejectUnsupported(callback);
    }

    public final boolean isSubscriptionEnabled() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns 0 rather than throwing, whereas UserApplicationService throws IllegalStateException
     * when no id exists.
     */
    public final long getApplicationId() {
        return 0;
    }

    public final long getOrganizationId() {
        return 0;
    }


    @Override public final AccountStatus getStatus() {
        throw new UnsupportedOperationException();
    }


    @Override
    public final void fetchApplications(ServiceCallback<List<UserApplication>> callback) {
        throw new UnsupportedOperationException();
    }

    @Override public final void addUserListener(ApplicationUserListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void refreshUserContext() {
        throw new UnsupportedOperationException();
    }
}
