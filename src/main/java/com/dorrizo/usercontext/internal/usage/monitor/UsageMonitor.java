package com.dorrizo.usercontext.internal.usage.monitor;

/**
 * Usage monitor handed to each fix strategy.
 */
public class UsageMonitor {
}
