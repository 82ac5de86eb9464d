/*
 * CorePermissionProcessorImpl answers by asking the UserAccount for its subscription flag.
 */
package com.dorrizo.usercontext.privateapi.util;

/**
 * Whether the SDK is enabled for this app.
 */
public interface CorePermissionProcessor {

    boolean isEnabled();
}
