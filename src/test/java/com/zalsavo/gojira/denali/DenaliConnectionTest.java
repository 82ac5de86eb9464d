/*
 * Runs the context engine under Robolectric and checks its plugins through it. start asks
 * DenaliConnection to start the service and blocks in getService until it is up. idle drains the
 * main looper and the engine's own thread, so queued broadcasts, reconfigurations and processing
 * rounds finish before the asserts. Helpers read the engine's SQLite tables, the next scheduled
 * alarm and the Bluetooth adapter, and send battery and Bluetooth broadcasts; FakeProvider serves
 * the call log, SMS and contact rows the contacts plugin reads. stopEngine unbinds after every
 * test.
 */
package com.zalsavo.gojira.denali;

import static com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants.AnyPOI;
import static com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants.AnyTimeWindow;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.qualcomm.denali.contextEngineService.BluetoothDevicesQueryImpl;
import com.qualcomm.denali.contextEngineService.BluetoothLogger;
import com.qualcomm.denali.contextEngineService.ChargingStatePluginImpl.ChargingStateQueryServiceHelper;
import com.qualcomm.denali.contextEngineService.ChargingStatePluginImpl.ChargingStateQueryServiceHelper.ChargeEvent;
import com.qualcomm.denali.contextEngineService.ChargingStatePluginImpl.ChargingStateQueryServiceHelper.ChargeTime;
import com.qualcomm.denali.contextEngineService.ContactsPluginImpl;
import com.qualcomm.denali.contextEngineService.DenaliContextEngineConfiguration;
import com.qualcomm.denali.contextEngineService.DenaliContextEnginePlugin;
import com.qualcomm.denali.contextEngineService.DenaliContextEngineRecurringTask;
import com.qualcomm.denali.contextEngineService.DenaliContextEngineService;
import com.qualcomm.denali.contextEngineService.DenaliDBAdapter;
import com.qualcomm.denali.contextEngineService.ExamplePluginImpl;
import com.qualcomm.denali.contextEngineService.PointsOfInterestQueryImpl;
import com.qualcomm.denali.cxsinterface.BluetoothDevicesQueryResult;
import com.qualcomm.denali.cxsinterface.ContactsQueryResult;
import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;
import com.qualcomm.denali.cxsinterface.PointsOfInterestQueryResult;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DenaliConnectionTest {
    /**
     * Prefix of the plugin class names; getPlugin looks plugins up by full class name.
     */
    private static final String PACKAGE = "com.qualcomm.denali.contextEngineService.";
    /**
     * One hour in milliseconds, used for the timestamps of FakeProvider's rows.
     */
    private static final long HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();
    private DenaliContextEngineService engine;

    /**
     * startService and getService go through two separate DenaliConnection objects, so the service
     * reached is shared, not held by one connection instance.
     */
    private void start(Context context) throws Exception {
        new DenaliConnection(context).startService(context);
        // Blocks until the service is running.
        engine = new DenaliConnection(context).getService();
        idle();
    }

    /**
     * Runs what is queued on the main thread and the Denali thread, three rounds deep (a request,
     * the reconfiguration it posts, the processing round that posts).
     */
    private void idle() throws Exception {
        // Each round drains the main looper, then posts a no-op to the engine thread and waits for
        // it, so work queued there ahead of it has run.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            // Posted from a daemon thread, so an engine that never gets ready fails the test.
            Thread poster = new Thread(() -> engine.runOnDenaliThread(done::countDown));
            poster.setDaemon(true);
            poster.start();
            // Fails after 10 seconds if the engine thread never runs the post.
            assertTrue("Denali thread not running", done.await(10, TimeUnit.SECONDS));
        }
        // A final drain delivers what the last engine round posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopEngine() {
        // Runs after every test, including tests that never started the engine.
        new DenaliConnection(app).unbind();
    }

    @SuppressWarnings("unchecked")
    private <T extends DenaliContextEnginePlugin> T plugin(String name) {
        // Null when the engine is not running that plugin.
        return (T) engine.getPlugin(PACKAGE + name);
    }

    private DenaliDBAdapter db() {
        // Opens a new adapter on the app's database with a listener that does nothing.
        return new DenaliDBAdapter(app, name -> { }).open();
    }

    /**
     * Row count of one table; the adapter is closed even if the count throws.
     */
    private long rows(String table) {
        DenaliDBAdapter db = db();
        try {
            return DatabaseUtils.queryNumEntries(db._database, table);
        } finally {
            db.close();
        }
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Null when no alarm is scheduled, which shutdownLeavesNoProcessingAlarm relies on.
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    private BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * plugged carries the BatteryManager plug state: 0 on battery, 1 AC, 2 USB.
     */
    private void battery(int plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugged));
    }

    @Test
    public void startServiceRunsEnabledPluginsAndSetsAlarm() throws Exception {
        // Taken before start, so the alarm must fall at least 1800000 ms, 30 minutes, after this
        // time.
        long before = System.currentTimeMillis();
        start(app);
        // The engine creates its database, named Denali, in the app's database directory.
        assertTrue(app.getDatabasePath("Denali").exists());
        for (String name : new String[] {"BluetoothLogger", "BluetoothDevicesQueryImpl",
                "ChargingStatePluginImpl", "ContactsPluginImpl", "PointsOfInterestQueryImpl"}) {
            assertNotNull(name, plugin(name));
        }
        // The example plugin is not enabled by the default configuration.
        assertNull(plugin("ExamplePluginImpl"));
        assertTrue(alarm().getTriggerAtMs() >= before + 1800000);
    }

    @Test
    public void getServiceReturnsOnceTheServiceStarts() throws Exception {
        // One connection shared by the waiting thread and the starter.
        DenaliConnection connection = new DenaliConnection(app);
        Thread caller = new Thread(() -> {
            try {
                connection.getService();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        caller.start();
        // Spins until the caller is parked in a timed wait inside getService, or has already
        // finished.
        while (caller.isAlive() && caller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        long started = System.currentTimeMillis();
        connection.startService(app);
        caller.join(10000);
        // The caller must have returned within 2 seconds of the start; the join alone only caps
        // the wait at 10 seconds.
        assertTrue(System.currentTimeMillis() - started < 2000);
        // Sets engine so idle can post to its thread.
        engine = connection.getService();
        idle();
    }

    @Test
    public void shutdownLeavesNoProcessingAlarm() {
        // Built directly over a new service, without starting it, to test the processing alarm on
        // its own.
        DenaliContextEngineConfiguration configuration =
                new DenaliContextEngineConfiguration(new DenaliContextEngineService(), app);
        configuration.ProcessPlugins();
        // Shutdown must cancel the alarm that ProcessPlugins set.
        configuration.Shutdown();
        // The processing broadcast that arrives after shutdown must not schedule a new alarm
        // either.
        app.sendBroadcast(new Intent(app.getPackageName()
                + ".com.qualcomm.denali.ContextEngineService.ProcessPlugins"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm());
    }

    @Test
    public void configurationSkipsMalformedDisabledAndUnloadableLines() throws Exception {
        // Without the asset the engine reads the class resource from the test resources.
        start(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }

            @Override
            public Context getApplicationContext() {
                // Returns the wrapper itself, so code that asks for the application context still
                // gets these assets.
                return this;
            }
        });
        // Of the lines in the test resource, only the Bluetooth query plugin runs; the others are
        // malformed, disabled or fail to load.
        assertNotNull(plugin("BluetoothDevicesQueryImpl"));
        assertNull(plugin("PointsOfInterestQueryImpl"));
        assertNull(plugin("ChargingStatePluginImpl"));
        // Dropping the entry whose class failed to load leaves the engine running.
        engine.disablePlugins(Collections.singletonList("com.example.Missing"));
        idle();
        assertNotNull(plugin("BluetoothDevicesQueryImpl"));
        // The drop clears that preference, so the unloadable entry is back among those stopped
        // before the drop.
        engine.disablePluginsAndDropDatabase(Collections.singletonList(PACKAGE + "ChargingStatePluginImpl"));
        idle();
        // The Bluetooth query plugin is still running after the drop restarted the plugins.
        assertNotNull(plugin("BluetoothDevicesQueryImpl"));
    }

    @Test
    public void processAlarmRunsPluginsAndSetsNextAlarm() throws Exception {
        start(app);
        // Cancels the discovery started with the engine, so isDiscovering later shows that a new
        // scan began.
        adapter().cancelDiscovery();
        BluetoothLogger logger = plugin("BluetoothLogger");
        // Restarts the logger's tasks, so its scan is due at the next round.
        engine.runOnDenaliThread(() -> logger.setConfig(new String[][] {{"logIntervalMS", "1800000"}}));
        idle();
        // Sending the scheduled PendingIntent directly runs the processing round the alarm would
        // start.
        ShadowAlarmManager.ScheduledAlarm first = alarm();
        // A few milliseconds pass, so the next alarm, computed from the current time, falls
        // strictly later.
        Thread.sleep(5);
        first.operation.send();
        idle();
        assertTrue(adapter().isDiscovering());
        assertTrue(alarm().getTriggerAtMs() > first.getTriggerAtMs());
    }

    @Test
    public void chargingStateLogsPluggedChangesAndComputesChargeTime() throws Exception {
        start(app);
        // Unplugged, then USB twice; the repeated state is not logged, which gives two rows.
        battery(0);
        battery(2);
        battery(2);
        idle();
        assertEquals(2, rows("ChargingStateTable"));
        // The logged events in order; entry 1 is the USB plug-in.
        Vector<ChargeEvent> history = ChargingStateQueryServiceHelper.CacheChargeStateHistory(db());
        assertEquals(2, history.get(1).nChargeState);
        int t = history.get(1).nTimestamp;
        // A window from 100 s before to 100 s after the plug-in: unplugged for the first 100 s and
        // charging for the next 100, so 100 charging seconds out of 200 observed.
        ChargeTime time = ChargingStateQueryServiceHelper.CalculateChargeTime(history, 0,
                new ChargingStateQueryServiceHelper.TimeInterval(t - 100, t + 100));
        assertEquals(100, time.nChargingSeconds);
        assertEquals(200, time.nObservedSeconds);
    }

    private void bluetooth(String action, BluetoothDevice device) {
        // The device name and signal strength travel with the intent as a scan reports them; the
        // platform sends EXTRA_RSSI as a short.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, "Car")
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
    }

    @Test
    public void bluetoothLoggerLogsScansAndConnectionsAndTrimsOldRows() throws Exception {
        start(app);
        // Discovery is already running once the engine has started.
        assertTrue(adapter().isDiscovering());
        BluetoothDevice car = adapter().getRemoteDevice("00:11:22:33:44:55");
        // Two scan results and one connection for the same device, which gives a scan count of 2
        // and a connection count of 1.
        bluetooth(BluetoothDevice.ACTION_FOUND, car);
        bluetooth(BluetoothDevice.ACTION_FOUND, car);
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
        idle();
        BluetoothDevicesQueryImpl query = plugin("BluetoothDevicesQueryImpl");
        // AnyPOI and AnyTimeWindow leave place and time unfiltered.
        BluetoothDevicesQueryResult scanned =
                query.GetTopBluetoothDevicesByTimesScanned(AnyPOI, AnyTimeWindow, 5);
        assertEquals(1, scanned.results.length);
        assertEquals("00:11:22:33:44:55", scanned.results[0].address);
        assertEquals("Car", scanned.results[0].name);
        assertEquals(2, scanned.results[0].count);
        assertEquals(1, query.GetTopBluetoothDevicesByTimesConnected(AnyPOI, AnyTimeWindow, 5)
                .results[0].count);

        // A scan older than the 30-day window goes at the next truncation.
        db()._database.execSQL("INSERT INTO BluetoothScanTable VALUES (1, ?, -60, 0)",
                new Object[] {System.currentTimeMillis() / 1000 - 31 * 86400});
        // The row inserted above is dated 31 × 86400 seconds back, outside the 30-day window, so
        // after truncation only the two scans from this test remain.
        BluetoothLogger logger = plugin("BluetoothLogger");
        engine.runOnDenaliThread(() -> {
            // A run time of -1 makes the truncation due at once, and process runs it on the engine
            // thread.
            logger.setConfig(new String[][] {{"LogTruncateRunTimeMS", "-1"}});
            logger.process();
        });
        idle();
        assertEquals(2, rows("BluetoothScanTable"));
    }

    /** Serves the call log, the SMS store and the contacts lookup. */
    public static class FakeProvider extends ContentProvider {
        /**
         * Reads the first selection argument as a lower bound on the date in milliseconds, so rows
         * older than the plugin's cut-off are left out.
         */
        private static void add(MatrixCursor c, String[] since, String number, long date, int type) {
            if (date >= Long.parseLong(since[0])) {
                c.addRow(new Object[] {number, date, type});
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            long now = System.currentTimeMillis();
            MatrixCursor c = new MatrixCursor(projection);
            // Call log: two calls from +15550001, a recent call and a 40-day-old call from
            // +15550002, and one call with no number.
            if (uri.getAuthority().equals("call_log")) {
                add(c, args, "+15550001", now - HOUR, 1);
                add(c, args, "+15550001", now - 2 * HOUR, 3);
                add(c, args, "+15550002", now - 3 * HOUR, 2);
                // A call without a number; the counts below show it is not attributed to either
                // number.
                add(c, args, null, now - HOUR, 1);
                add(c, args, "+15550002", now - 40 * 24 * HOUR, 2);
            } else if (uri.getAuthority().equals("sms")) {
                add(c, args, "+15550001", now - HOUR, 1);
                add(c, args, "+15550002", now - HOUR, 2);
                add(c, args, "+15550002", now - HOUR, 3);
            } else if (uri.getLastPathSegment().equals("+15550001")) {
                c.addRow(new Object[] {42L, "lk42"});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void contactsPluginCountsCallsAndMessagesPerContactAndNumber() throws Exception {
        for (String authority : new String[] {"call_log", "sms", "com.android.contacts"}) {
            // Registers one provider instance under each authority the plugin queries.
            Robolectric.buildContentProvider(FakeProvider.class).create(authority);
        }
        start(app);
        ContactsPluginImpl contacts = plugin("ContactsPluginImpl");
        ContactsQueryResult calls = contacts.get_contactsQueryService()
                .GetTopContactsByNumberOfCalls(7, AnyPOI, AnyTimeWindow, 5);
        assertEquals(1, calls.results.length);
        assertEquals(42, calls.results[0].nContactId);
        assertEquals("lk42", calls.results[0].lookupKey);
        // Contact 42 gets the two calls from +15550001.
        assertEquals(2, calls.results[0].nNumInteractions);
        assertEquals(1, contacts.get_contactsQueryService()
                .GetTopContactsByNumberOfMessages(8, AnyPOI, AnyTimeWindow, 5).results[0].nNumInteractions);

        ContactsQueryResult numbers = contacts.get_phoneNumbersQueryService()
                .GetTopPhoneNumbersByNumberOfInteractions(AnyPOI, AnyTimeWindow, -1);
        assertEquals(0, numbers.nStatus);
        assertEquals(2, numbers.results.length);
        assertEquals("+15550001", numbers.results[0].phoneNumber);
        // +15550001 has three interactions: two calls and one message.
        assertEquals(3, numbers.results[0].nNumInteractions);
        // +15550002 has no contact, so its lookup key is empty.
        assertEquals("", numbers.results[1].lookupKey);
        assertEquals(2, numbers.results[1].nNumInteractions);
        ContactsQueryResult missed = contacts.get_phoneNumbersQueryService()
                .GetTopPhoneNumbersByNumberOfCalls(4, AnyPOI, AnyTimeWindow, 5);
        assertEquals(1, missed.results[0].nNumInteractions);
    }

    @Test
    public void pointsOfInterestAnswerFromTheirTablesUntilDeleted() throws Exception {
        start(app);
        PointsOfInterestQueryImpl poi = plugin("PointsOfInterestQueryImpl");
        // Cleared first, so the rows inserted below are the only points of interest.
        poi.deleteData();
        DenaliDBAdapter db = db();
        // Cluster 1 near (10, 20) with 5 points, and cluster 2 near (50, 8) with 10 points.
        db._database.execSQL("INSERT INTO VUInferenceEngineClusters VALUES (?,?,?,?,?,?,?,?,?)",
                new Object[] {1, 10.0, 20.0, 5, 10.5, 19.5, 9.5, 20.5, 600});
        db._database.execSQL("INSERT INTO VUInferenceEngineClusters VALUES (?,?,?,?,?,?,?,?,?)",
                new Object[] {2, 50.0, 8.0, 10, 50.5, 7.5, 49.5, 8.5, 0});
        // Visits: cluster 1 on Sunday 10:00-11:00, cluster 2 on Monday 10:00-11:00.
        db._database.execSQL("INSERT INTO VUInferenceEngineDurations VALUES (?,?,?,?,?,?,?)",
                new Object[] {1, 1000, 0, 36000, 4600, 0, 39600});
        // 122400 s is 34 hours into the week, Monday 10:00, and 126000 s is 11:00.
        db._database.execSQL("INSERT INTO VUInferenceEngineDurations VALUES (?,?,?,?,?,?,?)",
                new Object[] {2, 9000, 0, 122400, 12600, 0, 126000});

        PointsOfInterestQueryResult top = poi.GetTopPointsOfInterest(AnyTimeWindow, 0, 3, -1);
        assertEquals(2, top.results.length);
        assertEquals(2, top.results[0].id);
        assertEquals(10, top.results[0].numPoints);
        assertEquals(1, poi.GetTopPointsOfInterest(AnyTimeWindow, 0, 1, -1).results[0].id);
        PointsOfInterestQueryResult sunday =
                poi.GetTopPointsOfInterest(new DenaliTimeWindow(9, 3, 24), 0, 3, -1);
        assertEquals(1, sunday.results.length);
        assertEquals(1, sunday.results[0].id);
        // A location inside cluster 1 returns that cluster's details, with 5 points.
        assertEquals(5, poi.GetPointOfInterestDetails(new DenaliLocation(10.1, 20.1)).N);
        // A location far from both clusters reports status 2.
        assertEquals(2, poi.GetPointOfInterestDetails(new DenaliLocation(0, 0)).nStatus);
        // Visit start times are seconds into the week: 36000 is Sunday 10:00.
        assertEquals(36000, poi.getPointOfInterestVisits(1)[0].startTimeOfWeek);

        // Once the data is deleted, the query finds nothing.
        poi.deleteData();
        assertEquals(0, poi.GetTopPointsOfInterest(AnyTimeWindow, 0, 3, -1).results.length);
    }

    @Test
    public void examplePluginRunsBothTasksOnceEnabled() throws Exception {
        start(app);
        // Taken before enabling, as the lower bound for each task's next run.
        long before = System.currentTimeMillis();
        engine.enablePlugins(Collections.singletonList(PACKAGE + "ExamplePluginImpl"));
        idle();
        ExamplePluginImpl example = plugin("ExamplePluginImpl");
        // Sleeps so that now falls strictly after the engine's round.
        Thread.sleep(5);
        long now = System.currentTimeMillis();
        // Each task ran in the engine's round, so its next run is one interval after that round.
        String[] tasks = {"dataLogger", "compute"};
        long[] intervals = {1800000, 86400000};
        for (int i = 0; i < 2; i++) {
            // The task fields are private, so reflection reads them.
            Field field = ExamplePluginImpl.class.getDeclaredField(tasks[i]);
            field.setAccessible(true);
            // ProcessTask's return value must fall one interval after the round: 1800000 ms, 30
            // minutes, for dataLogger and 86400000 ms, one day, for compute.
            long next = ((DenaliContextEngineRecurringTask) field.get(example)).ProcessTask();
            assertTrue(tasks[i], next >= before + intervals[i] && next < now + intervals[i]);
        }
    }

    @Test
    public void setConfigOnRunningPluginsTakesTheNewSchedule() throws Exception {
        start(app);
        engine.enablePlugins(Collections.singletonList(PACKAGE + "ExamplePluginImpl"));
        idle();
        // Run time -1 and 60000 ms intervals for the example plugin's two tasks; the other plugins
        // receive the same pairs.
        String[][] config = {{"computeRunTime", "-1"}, {"computeIntervalMS", "60000"},
                {"computeRetryIntervalMS", "60000"}, {"dataLoggerRunTime", "-1"},
                {"dataLoggerIntervalMS", "60000"}};
        for (String name : new String[] {"ContactsPluginImpl", "ExamplePluginImpl",
                "ChargingStatePluginImpl"}) {
            DenaliContextEnginePlugin plugin = plugin(name);
            long before = System.currentTimeMillis();
            long[] next = new long[1];
            // setConfig and process run on the engine thread; next[0] carries the result out of
            // the lambda.
            engine.runOnDenaliThread(() -> {
                plugin.setConfig(config);
                next[0] = plugin.process();
            });
            // Waits for the posted work, so next[0] is set.
            idle();
            // Restarted with run time -1, each runs at once and is next due one minute on.
            assertTrue(name, next[0] >= before + 60000
                    && next[0] <= System.currentTimeMillis() + 60000);
        }
    }

    @Test
    public void enableDisableAndDropChangeTheRunningPlugins() throws Exception {
        start(app);
        String charging = PACKAGE + "ChargingStatePluginImpl";
        engine.disablePlugins(Collections.singletonList(charging));
        idle();
        // A disabled plugin is no longer returned by getPlugin.
        assertNull(engine.getPlugin(charging));
        battery(1);
        idle();
        // With the plugin stopped, a battery change adds no row.
        assertEquals(0, rows("ChargingStateTable"));

        engine.enablePlugins(Collections.singletonList(charging));
        idle();
        DenaliContextEnginePlugin enabled = engine.getPlugin(charging);
        assertNotNull(enabled);
        battery(1);
        idle();
        // The re-enabled plugin logs again.
        assertEquals(1, rows("ChargingStateTable"));

        // Disabling only the logger with a drop also restarts the charging plugin, which is why it
        // becomes a new instance and its table starts empty.
        engine.disablePluginsAndDropDatabase(Collections.singletonList(PACKAGE + "BluetoothLogger"));
        idle();
        assertNull(engine.getPlugin(PACKAGE + "BluetoothLogger"));
        assertEquals(0, rows("ChargingStateTable"));
        // Only the new instance logs, into the new database.
        assertNotSame(enabled, engine.getPlugin(charging));
        // The unplug is logged once, by the new instance.
        battery(0);
        idle();
        assertEquals(1, rows("ChargingStateTable"));
    }
}
