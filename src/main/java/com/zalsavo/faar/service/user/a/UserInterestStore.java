/*
 * Tracks rejected applications as one JSON array in its own preferences file, named after this
 * class. Its APPLICATIONS key therefore does not collide with UserInterestProvider's. contains and
 * add both start from getAll, which rebuilds the list from the stored JSON each time.
 */
package com.zalsavo.faar.service.user.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.JsonWriteException;
import com.zalsavo.faar.protocol.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applications the server rejected for bad credentials, kept as a JSON array in private
 * SharedPreferences.
 */
public final class UserInterestStore {
    private static final Logger logger = LoggerFactory.getLogger(UserInterestStore.class);
    private static final String APPLICATIONS = "APPLICATIONS";

    private final SharedPreferences prefs;
    private final JsonMapper mapper = new JsonMapper();

    public UserInterestStore(Context context) {
        prefs = context.getSharedPreferences(UserInterestStore.class.getName(), Context.MODE_PRIVATE);
    }

    public final boolean contains(Application application) {
        // Uses List.contains, so whether two applications match depends on Application.equals.
        return getAll().contains(application);
    }

    public final void add(Application application) {
        List<Application> applications = getAll();
        // Appends without checking contains first, so the same application can be stored twice.
        applications.add(application);
        try {
            prefs.edit().putString(APPLICATIONS, mapper.writeValueAsString(applications.toArray())).commit();
        } catch (JsonWriteException e) {
            logger.error("Cannot store application", e);
        }
    }

    private List<Application> getAll() {
        List<Application> applications = new ArrayList<Application>();
        String json = prefs.getString(APPLICATIONS, null);
        if (json != null) {
            try {
                applications.addAll(Arrays.asList(mapper.readValue(Application[].class, json)));
            } catch (Exception e) {
                logger.error("Cannot read applications", e);
            }
        }
        return applications;
    }
}
