package com.zalsavo.faar.service.util;

/**
 * The service context the jobs are built with.
 */
public final class TimeUtil implements ServiceContext {
}
