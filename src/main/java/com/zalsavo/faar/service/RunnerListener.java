package com.zalsavo.faar.service;

import com.zalsavo.faar.service.user.UserDeletionListener;

/**
 * Gets events of type T, plus the lifecycle and user-deletion callbacks.
 */
public interface RunnerListener<T> extends Lifecycle, UserDeletionListener {

    /**
     * Handles an event delivered by the source this listener is registered with.
     */
    void onEvent(T event);
}
