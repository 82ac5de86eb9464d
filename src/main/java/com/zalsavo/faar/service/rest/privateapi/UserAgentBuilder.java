/*
 * Assembles the User-Agent string on every build call. A user set later through setUserProcessor
 * therefore appears on the next request. The version comes from the package manager and the
 * platform parts from Build.
 */
package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.service.user.UserService;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Builds the User-Agent of REST calls, e.g. "com.example.app/1.2 (Android 15; Pixel; user 42)".
 * The user part appears once a user service is set and has a user.
 */
public class UserAgentBuilder {

    private final Context context;
    private UserService userService;

    public UserAgentBuilder(final Context context) {
        this.context = context;
    }

    /**
     * May be called after construction; until then build leaves the user part out.
     */
    public void setUserProcessor(final UserService userService) {
        this.userService = userService;
    }

    public String build() {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(context.getPackageName()).append('/').append(version);
        sb.append(" (Android ").append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL);
        // Trace: package a.b, version 2.0, release 14, model X and user id 7 give "a.b/2.0
        // (Android 14; X; user 7)". With no user the result is "a.b/2.0 (Android 14; X)".
        final User user = userService != null ? userService.getUser() : null;
        if (user != null) {
            sb.append("; user ").append(user.getId());
        }
        return sb.append(')').toString();
    }
}
