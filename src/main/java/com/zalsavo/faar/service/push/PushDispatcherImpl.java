package com.zalsavo.faar.service.push;

/**
 * Built over the push receiving side and the worker that talks to the server; no push call is
 * offered yet.
 */
public final class PushDispatcherImpl implements PushDispatcher {

    public PushDispatcherImpl(PushReceiverContext receiverContext, PushWorker worker) {
    }
}
