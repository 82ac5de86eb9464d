/*
 * Shared filter values meaning no restriction on place or time. Because AnyPOI holds NaN, callers
 * must compare against it with equals, since a direct == test on NaN coordinates is always false.
 */
package com.qualcomm.denali.cxsinterface;

public class DenaliContextEngineServiceConstants {
    /** Filter value meaning "at any point of interest". */
    public static final DenaliLocation AnyPOI = new DenaliLocation(Double.NaN, Double.NaN);

    /** Filter value meaning "at any time": the whole week, one slot per day. */
    public static final DenaliTimeWindow AnyTimeWindow = new DenaliTimeWindow(0, 7, 1);
}
