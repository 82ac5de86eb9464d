package com.qualcomm.denali.contextEngineService;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time-of-week maths, point-of-interest lookup and SQL fragments shared by the plugins.
 * <p>
 * The week starts on Sunday 00:00 local time; time-of-week (TOW) values are seconds since then.
 */
public final class CommonUtils {

    public static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

    private static final long SECONDS_PER_DAY = 86400;
    private static final long SECONDS_PER_WEEK = 7 * SECONDS_PER_DAY;
    // Unix time 0 was a Thursday, four days after the start of its week.
    private static final long EPOCH_DAYS_INTO_WEEK = 4;

    private CommonUtils() {
    }

    /**
     * @param unixSeconds a unix time in seconds
     * @return the seconds since the start of its week, in [0, 604800)
     */
    public static long GetTOW(long unixSeconds) {
        long local = unixSeconds + TimeZone.getDefault().getOffset(unixSeconds * 1000) / 1000;
        long tow = (local + EPOCH_DAYS_INTO_WEEK * SECONDS_PER_DAY) % SECONDS_PER_WEEK;
        return tow < 0 ? tow + SECONDS_PER_WEEK : tow;
    }

    /**
     * Fills out with the start and end of the window in seconds of the week.
     */
    public static void DenaliTimeWindowToSeconds(DenaliTimeWindow window, long[] out) {
        long slot = SECONDS_PER_DAY / window.nResolution;
        out[0] = window.nWindowStart * slot;
        out[1] = out[0] + window.nWindowLength * slot;
    }

    /**
     * @return the clusterId of a VUInferenceEngineClusters row whose bounds hold the location,
     *         or -1 if there is none (or no such table yet)
     */
    public static int POIToClusterId(DenaliDBAdapter db, DenaliLocation location) {
        String lat = String.valueOf(location.dLatitude);
        String lon = String.valueOf(location.dLongitude);
        Cursor cursor = null;
        try {
            cursor = db._database.query("VUInferenceEngineClusters", new String[] {"clusterId"},
                    "right>=? AND left<=? AND top>=? AND bottom<=?",
                    new String[] {lon, lon, lat, lat}, null, null, null);
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (SQLiteException e) {
            LOG.warn("No point of interest table: " + e.getMessage());
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** @return a condition that value lies within [range[0], range[1]] (column names) */
    public static String GetQueryStringRangeIsInDB(String[] range, String value) {
        return value + ">=" + range[0] + " AND " + value + "<=" + range[1];
    }

    /** @return a condition that column lies within [range[0], range[1]] */
    public static String GetQueryStringDBIsInRange(String column, long[] range) {
        return column + ">=" + range[0] + " AND " + column + "<=" + range[1];
    }

    /**
     * @param columns start and end columns of a stored range
     * @param range   start and end of the other range, as column names or numbers
     * @return a condition that the two ranges overlap
     */
    public static String GetRangeQueryString(String[] columns, Object[] range) {
        return columns[0] + "<=" + range[1] + " AND " + columns[1] + ">=" + range[0];
    }
}
