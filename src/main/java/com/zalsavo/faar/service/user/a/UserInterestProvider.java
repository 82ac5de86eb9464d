/*
 * Stores the user's applications as one JSON array under a single key. Every change reads the
 * whole array, edits the list in memory and writes it all back with a synchronous commit. Nothing
 * is cached between calls.
 */
package com.zalsavo.faar.service.user.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.JsonWriteException;
import com.zalsavo.faar.protocol.UserApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's registered applications, kept as a JSON array in private SharedPreferences. The
 * first element is the current application.
 */
public final class UserInterestProvider {
    private static final Logger logger = LoggerFactory.getLogger(UserInterestProvider.class);
    private static final String APPLICATIONS = "APPLICATIONS";

    private final SharedPreferences prefs;
    private final JsonMapper mapper = new JsonMapper();

    public UserInterestProvider(Context context) {
        prefs = context.getSharedPreferences(UserInterestProvider.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns a new mutable list on each call. A missing key gives an empty list, and so does a
     * stored value that cannot be parsed, after logging. In that case the next add or update
     * overwrites the stored value.
     */
    public final List<UserApplication> getAll() {
        List<UserApplication> applications = new ArrayList<UserApplication>();
        String json = prefs.getString(APPLICATIONS, null);
        if (json != null) {
            try {
                applications.addAll(Arrays.asList(mapper.readValue(UserApplication[].class, json)));
            } catch (Exception e) {
                logger.error("Cannot read applications", e);
            }
        }
        return applications;
    }

    /**
     * Appends, so the first entry stays first; duplicates are not checked.
     */
    public final void add(UserApplication application) {
        List<UserApplication> applications = getAll();
        applications.add(application);
        save(applications);
    }

    /**
     * Replaces the stored application with the same application id.
     */
    public final void update(UserApplication application) {
        List<UserApplication> applications = getAll();
        // Replaces every entry whose id matches, not just the first. Stored entries with a null id
        // never match. With no match the list is written back unchanged.
        for (int i = 0; i < applications.size(); i++) {
            Long id = applications.get(i).getApplicationId();
            if (id != null && id.equals(application.getApplicationId())) {
                applications.set(i, application);
            }
        }
        save(applications);
    }

    public final void clear() {
        prefs.edit().remove(APPLICATIONS).commit();
    }

    private void save(List<UserApplication> applications) {
        try {
            // commit writes synchronously; if serialising fails, the old value stays in place.
            prefs.edit().putString(APPLICATIONS, mapper.writeValueAsString(applications.toArray())).commit();
        } catch (JsonWriteException e) {
            logger.error("Cannot store applications", e);
        }
    }
}
