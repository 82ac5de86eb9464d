/*
 * Server-mode plugin component whose constructor takes a context, user properties and an account,
 * and keeps no state.
 */
package com.zalsavo.faar.plugin;

import android.content.Context;

import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.UserContextProperties;

/**
 * The server-mode plugin component; its collaborators only hold on to it.
 */
public class PluginManager {

    public PluginManager(Context context, UserContextProperties properties, UserAccount userAccount) {
    }
}
