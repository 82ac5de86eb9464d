/*
 * Shared by CycleController and WakeLocker so the alarm matches its receiver.
 */
package com.zalsavo.faar.service.location;

/**
 * Names a wakeup stream. The alarm and its receiver use the action "package.NAME".
 */
public enum Runner {
    LOCATION
}
