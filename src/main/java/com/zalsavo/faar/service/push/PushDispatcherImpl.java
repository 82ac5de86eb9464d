package com.zalsavo.faar.service.push;

/**
 * Joins the push receiving side with the worker that talks to the server.
 */
public final class PushDispatcherImpl implements PushDispatcher {

    private final PushReceiverContext receiverContext;
    private final PushWorker worker;

    public PushDispatcherImpl(PushReceiverContext receiverContext, PushWorker worker) {
        this.receiverContext = receiverContext;
        this.worker = worker;
    }
}
