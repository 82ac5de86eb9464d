/*
 * Persists two values the rules download needs, the version tag and the path of the external rules
 * file, in a private SharedPreferences file named "DeviceInfo". DeviceRegistry reads and writes
 * the path.
 */
package com.zalsavo.gojira.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the version tag and the path of the rules file the server last sent.
 */
public class DeviceInfoProvider {
    private static final String PREFS = "DeviceInfo";
    private static final String ETAG = "rulesEtag";
    private static final String EXTERNAL_RULES_PATH = "externalRulesPath";

    private final SharedPreferences prefs;

    public DeviceInfoProvider(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored tag, or "" if there is none
     */
    public String getEtag() {
        return prefs.getString(ETAG, "");
    }

    public void setEtag(String etag) {
        // commit writes synchronously, so the value is stored before the method returns; the
        // boolean result of commit is ignored.
        prefs.edit().putString(ETAG, etag).commit();
    }

    /**
     * @return the path of the external rules file, or null if none was loaded
     */
    public String getExternalRulesPath() {
        return prefs.getString(EXTERNAL_RULES_PATH, null);
    }

    public void setExternalRulesPath(String path) {
        prefs.edit().putString(EXTERNAL_RULES_PATH, path).commit();
    }
}
