/*
 * Calls userService.updateTimeZone on every broadcast it receives, without looking at the intent.
 * Which broadcasts arrive depends on how the receiver is registered.
 */
package com.zalsavo.faar.service.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sends the device time zone to the user service whenever it changes.
 */
public class TimeZoneChangeBroadcastReceiver extends BroadcastReceiver {
    private final UserService userService;

    public TimeZoneChangeBroadcastReceiver(UserService userService) {
        this.userService = userService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        userService.updateTimeZone();
    }
}
