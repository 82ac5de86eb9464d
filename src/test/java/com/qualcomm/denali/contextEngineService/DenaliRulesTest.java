/*
 * Tests context-engine helpers directly: time-of-week arithmetic, charge-time accounting over a
 * weekly time window, point-of-interest cluster lookup and pruning of the charge-state table. The
 * tests change the JVM-wide default time zone and rely on restore to put it back. Each test gets
 * its own open database adapter, which restore closes.
 */
package com.qualcomm.denali.contextEngineService;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.qualcomm.denali.contextEngineService.ChargingStatePluginImpl.ChargingStateQueryServiceHelper;
import com.qualcomm.denali.contextEngineService.ChargingStatePluginImpl.ChargingStateQueryServiceHelper.ChargeEvent;
import com.qualcomm.denali.contextEngineService.ChargingStatePluginImpl.ChargingStateQueryServiceHelper.ChargeTime;
import com.qualcomm.denali.contextEngineService.ChargingStatePluginImpl.ChargingStateQueryServiceHelper.TimeInterval;
import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;

import java.util.TimeZone;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DenaliRulesTest {
    private static final int SUNDAY = 3 * 86400; // 1970-01-04 00:00 UTC
    private final TimeZone zone = TimeZone.getDefault();
    private final DenaliDBAdapter db =
            new DenaliDBAdapter(RuntimeEnvironment.getApplication(), name -> { }).open();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        db.close();
    }

    private static ChargeEvent event(int state, int timestamp) {
        ChargeEvent e = new ChargeEvent();
        e.nChargeState = state;
        e.nTimestamp = timestamp;
        return e;
    }

    @Test
    public void timeOfWeekAndWindowsCountFromSundayMidnightLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // In UTC, epoch 0 comes four days after Sunday midnight, and a time exactly one week after
        // SUNDAY wraps to 0.
        assertEquals(4 * 86400, CommonUtils.GetTOW(0));
        assertEquals(0, CommonUtils.GetTOW(SUNDAY + 7 * 86400));
        // One second before epoch gives 4 × 86400 − 1, so negative times count back from the same
        // Sunday.
        assertEquals(4 * 86400 - 1, CommonUtils.GetTOW(-1));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Two hours before SUNDAY in UTC is Sunday midnight at GMT+2, so the zone offset is
        // applied before counting.
        assertEquals(0, CommonUtils.GetTOW(SUNDAY - 7200));

        // Monday 08:00-10:00 in hour slots.
        long[] window = new long[2];
        CommonUtils.DenaliTimeWindowToSeconds(new DenaliTimeWindow(32, 2, 24), window);
        // 32 × 3600 = 115200 seconds is Monday 08:00, and (32 + 2) × 3600 = 122400 is 10:00.
        assertArrayEquals(new long[] {115200, 122400}, window);
    }

    @Test
    public void chargeTimeInWindowCountsAcToUsbAsOneCharge() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // 115200 seconds after SUNDAY is Monday 08:00 UTC.
        int monday8 = SUNDAY + 115200;
        Vector<ChargeEvent> history = new Vector<>();
        // Charging starts at 08:30, changes to state 2 at 09:00 and stops at 09:30.
        history.add(event(1, monday8 + 1800));
        history.add(event(2, monday8 + 3600));
        history.add(event(0, monday8 + 5400));
        ChargeTime time = ChargingStateQueryServiceHelper.CalculateChargeTimeDuringTimeWindow(
                history, new TimeInterval(SUNDAY + 1000, SUNDAY + 200000),
                new DenaliTimeWindow(32, 2, 24));
        // 08:30 to 09:30 is 3600 seconds; the change of charging state at 09:00 neither splits nor
        // ends the run.
        assertEquals(3600, time.nChargingSeconds);
        // The interval from SUNDAY+1000 to SUNDAY+200000 covers the whole 08:00 to 10:00 window,
        // so all 7200 seconds are observed.
        assertEquals(7200, time.nObservedSeconds);
    }

    @Test
    public void pointOfInterestLookupToleratesMissingTable() {
        DenaliLocation place = new DenaliLocation(10.0, 20.0);
        // With no cluster table yet, the lookup returns -1 instead of throwing.
        assertEquals(-1, CommonUtils.POIToClusterId(db, place));
        DBUtil.create(db._database, "VUInferenceEngineClusters",
                DenaliContextEngineConstants.VU_INFERENCE_ENGINE_CLUSTERS_TABLE_SCHEMA);
        db._database.execSQL("INSERT INTO VUInferenceEngineClusters VALUES (?,?,?,?,?,?,?,?,?)",
                new Object[] {7, 10.0, 20.0, 5, 10.5, 19.5, 9.5, 20.5, 0});
        assertEquals(7, CommonUtils.POIToClusterId(db, place));
        // A place whose first coordinate differs from the stored row's by 1.0 finds no cluster.
        assertEquals(-1, CommonUtils.POIToClusterId(db, new DenaliLocation(11.0, 20.0)));
    }

    @Test
    public void chargeStateComputeTaskKeepsNewestRowsInsideWindow() {
        DBUtil.create(db._database, "ChargingStateTable",
                DenaliContextEngineConstants.ChargingStateTableSchema);
        long now = System.currentTimeMillis() / 1000;
        // Ages in seconds before now: one row 61 days old and three from the last few seconds.
        for (long age : new long[] {61 * 86400, 3, 2, 1}) {
            ContentValues row = new ContentValues();
            row.put("state", 1);
            row.put("timestamp", now - age);
            db._database.insert("ChargingStateTable", null, row);
        }
        ChargeStateComputeTask task = new ChargeStateComputeTask();
        task.dbAdapter = db;
        // With four rows and logSize 2, only the two newest, aged 1 and 2 seconds, can remain.
        task.logSize = 2;
        task.logTimeWindowSize = 60;
        assertTrue(task.Run());
        // ORDER BY 1 sorts by timestamp ascending, so the first row is the older of the two kept:
        // now − 2.
        Cursor c = db._database.rawQuery("SELECT timestamp FROM ChargingStateTable ORDER BY 1", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(now - 2, c.getLong(0));
        c.close();
    }
}
