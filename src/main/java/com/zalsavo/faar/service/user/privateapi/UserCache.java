/*
 * Stores a single User as JSON under one key, so put always overwrites the previous user and clear
 * forgets it. get parses the JSON again on every call.
 */
package com.zalsavo.faar.service.user.privateapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.JsonWriteException;
import com.zalsavo.faar.protocol.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the one current user as JSON in private SharedPreferences.
 */
public final class UserCache {
    private static final Logger logger = LoggerFactory.getLogger(UserCache.class);
    private static final String USER = "USER";

    private final SharedPreferences prefs;
    private final JsonMapper mapper = new JsonMapper();

    public UserCache(Context context) {
        prefs = context.getSharedPreferences(UserCache.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed; a caller
     * cannot tell the two apart.
     */
    public final User get() {
        String json = prefs.getString(USER, null);
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(User.class, json);
        } catch (Exception e) {
            logger.error("Cannot read cached user", e);
            return null;
        }
    }

    public final void put(User user) {
        try {
            // commit writes synchronously; if serialising fails, the earlier user stays cached.
            prefs.edit().putString(USER, mapper.writeValueAsString(user)).commit();
        } catch (JsonWriteException e) {
            logger.error("Cannot cache user", e);
        }
    }

    public final void clear() {
        prefs.edit().remove(USER).commit();
    }
}
