/*
 * Base class shared by the connectors. It keeps the processor factory and request factory passed
 * at construction and gives subclasses status lookups and authentication checks. Both authenticate
 * variants report an error to the callback themselves and return false on failure, so callers only
 * need to skip their work.
 */
package com.dorrizo.usercontext.privateapi;

import com.zalsavo.faar.service.ServiceComponent;
import com.zalsavo.faar.service.user.a.AccountStatus;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.internal.StatusCallback;
import com.dorrizo.usercontext.protocol.ContextConnectorError;

/**
 * Base class for connectors: holds the processor factory and request factory and checks authentication.
 */
public class InternalContextConnector {
    /**
     * Creates the requests performed by the connectors.
     */
    private final RequestFactory requestFactory;
    /**
     * Provides the service processors.
     */
    private final ServiceComponent processorFactory;

    public InternalContextConnector(ServiceComponent processorFactory,
                                    RequestFactory requestFactory) {
        this.requestFactory = requestFactory;
        this.processorFactory = processorFactory;
    }

    public ServiceComponent getProcessorFactory() {
        return processorFactory;
    }

    public RequestFactory getRequestFactory() {
        return requestFactory;
    }

    /**
     * Asynchronous variant: builds a status request from the plugin manager and user cache of the
     * factory passed in, which may differ from the stored one, and delivers the result to the
     * callback.
     */
    protected void getContextConnectorStatus(ServiceComponent processorFactory,
                                             StatusCallback callback) {
        requestFactory.getGetStatusRequest(processorFactory.getPluginManager(), processorFactory.getUserCache()).execute(callback);
    }

    /**
     * Synchronous variant: reads the status directly from the given factory's user cache.
     */
    protected AccountStatus getContextConnectorStatus(ServiceComponent processorFactory) {
        return processorFactory.getUserCache().getStatus();
    }

    protected boolean authenticate(Callback<?> userContextCallback, UserAccount userAccount) {
        if (userAccount.isAuthenticated()) {
            return true;
        }

        // Reports the authentication failure error, whereas the single-argument form below reports
        // a different error code.
        userContextCallback.failure(ContextConnectorError.AUTHENTICATION_FAILURE.getErrorCode(), ContextConnectorError.AUTHENTICATION_FAILURE.getErrorMessage());
        return false;
    }

    protected boolean authenticate(Callback<?> userContextCallback) {
        // Checks the user cache of the stored processor factory, not an account passed in.
        if (getProcessorFactory().getUserCache().isAuthenticated()) {
            return true;
        }

        userContextCallback.failure(ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorCode(), ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorMessage());
        return false;
    }

    public static interface Call {
        void doAuthenticatedCall(final ServiceComponent processorFactory);
    }
}
