/*
 * Implements the empty PushDispatcher interface. It is created from a PushReceiverContext and a
 * PushWorker and declares no fields.
 */
package com.zalsavo.faar.service.push;

/**
 * The push dispatcher, built over the push receiving side and the worker that talks to the
 * server; it offers no members.
 */
public final class PushDispatcherImpl implements PushDispatcher {

    public PushDispatcherImpl(PushReceiverContext receiverContext, PushWorker worker) {
    }
}
