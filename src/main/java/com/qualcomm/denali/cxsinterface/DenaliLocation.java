/*
 * A latitude-longitude pair with value equality, so it can key maps and be matched against AnyPOI.
 */
package com.qualcomm.denali.cxsinterface;

/**
 * A point given by latitude and longitude in degrees.
 */
public class DenaliLocation {
    public double dLatitude;
    public double dLongitude;

    public DenaliLocation(double latitude, double longitude) {
        dLatitude = latitude;
        dLongitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DenaliLocation)) {
            return false;
        }
        DenaliLocation other = (DenaliLocation) o;
        // Double.compare also treats NaN as equal to NaN, which AnyPOI relies on.
        return Double.compare(dLatitude, other.dLatitude) == 0
                && Double.compare(dLongitude, other.dLongitude) == 0;
    }

    @Override
    public int hashCode() {
        // Double.hashCode uses the same bit patterns as Double.compare, so equal locations hash
        // alike, NaN ones included. 0.0 and -0.0 differ under both.
        return Double.valueOf(dLatitude).hashCode() * 31 + Double.valueOf(dLongitude).hashCode();
    }
}
