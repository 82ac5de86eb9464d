package com.zalsavo.faar.service.util;

/**
 * Context handed to jobs and location parts; TimeUtil is the one implementation.
 */
public interface ServiceContext {
}
