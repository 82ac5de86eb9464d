/*
 * Immutable reading from a location provider. FixRequester builds one from a platform Location,
 * and it then passes unchanged through the listeners, the selectors and the geofence checks.
 */
package com.zalsavo.faar.service.location;

/**
 * One location fix: position, accuracy in metres, provider and time in milliseconds.
 */
public final class LocationFix {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final String provider;
    /**
     * Provider time in milliseconds, taken from Location.getTime; geofence events reuse it as
     * their own time.
     */
    private final long time;

    public LocationFix(double latitude, double longitude, float accuracy, String provider, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return provider + " (" + latitude + ", " + longitude + ") +-" + accuracy + "m at " + time;
    }
}
