package com.zalsavo.faar.service.location.policy;

/**
 * Polling policy handed to each fix session.
 */
public class LocationPollPolicy {
}
