package com.zalsavo.faar.service.push;

/**
 * The push component the service exposes (getEventProcessor); it declares no members.
 */
public interface PushDispatcher {
}
