/*
 * A weekly time window, compared by value across all three fields.
 */
package com.qualcomm.denali.cxsinterface;

/**
 * A weekly recurring time window. The day is split into nResolution slots of
 * 86400/nResolution seconds; the window starts at slot nWindowStart of the week (counted from
 * Sunday 00:00 local time) and lasts nWindowLength slots.
 */
public class DenaliTimeWindow {
    public int nWindowStart;
    public int nWindowLength;
    public int nResolution;

    public DenaliTimeWindow(int windowStart, int windowLength, int resolution) {
        nWindowStart = windowStart;
        nWindowLength = windowLength;
        nResolution = resolution;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DenaliTimeWindow)) {
            return false;
        }
        DenaliTimeWindow other = (DenaliTimeWindow) o;
        // Resolution is compared too, so (0, 7, 1) and (0, 168, 24) cover the same week yet are
        // not equal.
        return nWindowStart == other.nWindowStart && nWindowLength == other.nWindowLength
                && nResolution == other.nResolution;
    }

    @Override
    public int hashCode() {
        // For AnyTimeWindow (0, 7, 1) this gives (0 * 31 + 7) * 31 + 1 = 218.
        return (nWindowStart * 31 + nWindowLength) * 31 + nResolution;
    }
}
