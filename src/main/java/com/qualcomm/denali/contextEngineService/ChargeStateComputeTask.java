package com.qualcomm.denali.contextEngineService;

import android.database.sqlite.SQLiteException;

/**
 * Trims ChargingStateTable to the newest {@link #logSize} rows within the last
 * {@link #logTimeWindowSize} days.
 */
public class ChargeStateComputeTask extends DenaliContextEngineRecurringTask {

    DenaliDBAdapter dbAdapter;
    int logSize;
    int logTimeWindowSize;

    @Override
    public boolean Run() {
        LOG.debug("ChargeStateComputeTask.Run()");
        long oldest = System.currentTimeMillis() / 1000 - logTimeWindowSize * 86400L;
        try {
            dbAdapter._database.delete("ChargingStateTable", "timestamp<?",
                    new String[] {String.valueOf(oldest)});
            dbAdapter._database.delete("ChargingStateTable",
                    "rowid NOT IN (SELECT rowid FROM ChargingStateTable"
                    + " ORDER BY timestamp DESC, rowid DESC LIMIT ?)",
                    new String[] {String.valueOf(logSize)});
        } catch (SQLiteException e) {
            LOG.error("Failed to trim ChargingStateTable", e);
            return false;
        }
        return true;
    }
}
