package com.zalsavo.faar.service.util;

/**
 * Source of time handed to cache entries; they read System.currentTimeMillis() themselves.
 */
public final class TimeProvider {
}
