/*
 * Loads the SDK settings once from an app asset into a Properties object and serves typed getters
 * over it. Client mode, client-only mode and the base URL check a JVM system property first, on
 * every call. A test can therefore redirect them at run time without rebuilding the object. The
 * other settings come only from the asset. If the asset cannot be read, the object is still usable
 * and every getter falls back to its default.
 */
package com.zalsavo.faar.service.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK settings, read from the asset "properties/usercontext.properties". An app replaces
 * them by shipping its own asset of that name. The system properties "usercontext.baseServiceUrl",
 * "usercontext.clientMode" and "usercontext.clientOnlyMode", when set, replace the settings of
 * the backend's base URL, the client mode and the client-only mode.
 */
public class UserContextProperties {
    private static final Logger LOG = LoggerFactory.getLogger(UserContextProperties.class);

    static final String FILE = "properties/usercontext.properties";
    public static final String BASE_URL_OVERRIDE = "usercontext.baseServiceUrl";

    private final Properties properties = new Properties();

    public UserContextProperties(Context context) {
        try (InputStream in = context.getAssets().open(FILE)) {
            properties.load(in);
        } catch (IOException e) {
            LOG.error("Cannot read {}", FILE, e);
        }
    }

    /**
     * "server" or "client".
     */
    public String getClientMode() {
        return System.getProperty("usercontext.clientMode", properties.getProperty("clientMode"));
    }

    /**
     * No server at all: local users, no REST calls.
     */
    public boolean isClientOnlyMode() {
        // The asset value is turned into the string "true" or "false" to serve as the system
        // property's default. A system property that is set is parsed without trimming, so " true"
        // counts as false.
        return Boolean.parseBoolean(System.getProperty("usercontext.clientOnlyMode", "" + getBoolean("clientOnlyMode")));
    }

    /**
     * Server client mode with a server to talk to.
     */
    public boolean isServerMode() {
        // For example, clientMode "server" together with clientOnlyMode true gives false.
        return "server".equals(getClientMode()) && !isClientOnlyMode();
    }

    /**
     * Ends with "/".
     */
    public String getBaseServiceUrl() {
        return System.getProperty(BASE_URL_OVERRIDE, properties.getProperty("baseServiceUrl"));
    }

    public String getContextServiceAction() {
        return properties.getProperty("contextServiceAction");
    }

    public String getUserCredentialEmailDomain() {
        return properties.getProperty("userCredentialEmailDomain");
    }

    public boolean isCommunicationsDisabled() {
        return getBoolean("communicationsDisabled");
    }

    public boolean isBackgroundGeofencingDisabled() {
        return getBoolean("backgroundGeofencingDisabled");
    }

    private boolean getBoolean(String key) {
        // A missing key reads as "false". The trim lets a value such as "true " with trailing
        // spaces count as true.
        return Boolean.parseBoolean(properties.getProperty(key, "false").trim());
    }
}
