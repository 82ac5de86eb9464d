package com.zalsavo.faar.service.push;

/**
 * The push component the service exposes (getEventProcessor). No member is used yet.
 */
public interface PushDispatcher {
}
