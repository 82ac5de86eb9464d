/*
 * Records Bluetooth activity in three tables: device identities in BluetoothInfoTable, each
 * sighting in BluetoothScanTable, and connect-to-disconnect spans in BluetoothConnectionTable. As
 * a recurring task it starts a scan on each run. Scan results and connection changes arrive
 * through the registered inner listener, which writes rows keyed by the info table's rowid and
 * refreshes the component timestamp. A second recurring task, started and stopped together with
 * the first, deletes rows older than logTimeWindow. init must come before start, since it creates
 * the listener, stores the adapter and may rebuild the tables.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.qualcomm.denali.contextEngineService.dataAbstraction.BluetoothListener;
import com.qualcomm.denali.contextEngineService.dataAbstraction.BluetoothManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothLogger
    extends DenaliContextEngineRecurringTask
    implements DenaliContextEnginePlugin {

  public static final Logger LOG = LoggerFactory.getLogger(BluetoothLogger.class);
  public static final String COMPONENT_NAME = "BluetoothLogger";
  /**
   * Integer settings shared by both tasks: init puts in defaults, and setConfig can override any
   * key.
   */
  private final Map<String, Integer> configValues = new HashMap<String, Integer>();
  private BluetoothEventListener deviceListener;

  // Task to delete log entries older than the configured time window.
  private final DenaliContextEngineRecurringTask truncateTask =
      new DenaliContextEngineRecurringTask() {
    @Override
    public final boolean Run() {
      // Cutoff in seconds: with the default of 2,592,000 s, a run at time 3,000,000 deletes scan
      // rows before 408,000. Connections are judged by their end, so a span that ends inside the
      // window is kept.
      long bluetoothLogWindow = System.currentTimeMillis() / 1000 -
          configValues.get("logTimeWindow");
      dbAdapter._database.delete("BluetoothScanTable",
          String.format("%s < %d",
              "scanTimestamp",
              bluetoothLogWindow),
              null);
      dbAdapter._database.delete(
          "BluetoothConnectionTable",
          String.format("%s < %d",
              "connectionEnd",
              bluetoothLogWindow), null);
      return true;
    }
  };

  private DenaliDBAdapter dbAdapter;

  /**
   * Handles scan results and connection changes; address and connectionStart persist between
   * calls, so a disconnect can find the row that its connect inserted.
   */
  private final class BluetoothEventListener
      implements BluetoothListener, Runnable {
    private String address;
    private long connectionStart;

    @Override
    public final void run() {
      LOG.debug("bt start scan");
      // Only starts the scan; the devices it finds arrive later through onDeviceFound.
      BluetoothManager.theBluetoothManager().startScan();
    }

    @Override
    public final void onDeviceFound(
        String address, String name, short rssi) {
      // One timestamp feeds both scanTimestamp and scanTimestampTow, so the two columns agree.
      long nowSeconds = System.currentTimeMillis() / 1000;

      // Check if this address is stored in the database.
      Cursor queryCursor =
          dbAdapter._database.query(
              true,
              "BluetoothInfoTable",
              new String[] {
                  "rowid",
                  "name"},
              "address" +
                  "= ?",
                  new String[] { String.valueOf(address) },
                  null, null, null, null);

      // Make sure the address is in the database
      queryCursor.moveToFirst();

      // A known address reuses its rowid; a name change, including to or from null, rewrites that
      // row in place instead of adding a new identity.
      if (!queryCursor.isAfterLast()) {
        String oldName =
            queryCursor.getString(
                queryCursor.getColumnIndex(
                    "name"));
        // Update if the name has changed.
        if ((oldName == null && name != null) ||
            (oldName != null && !oldName.equals(name))) {
          ContentValues values = new ContentValues();
          values.put("address", address);
          values.put("name", name);
          dbAdapter._database.update(
              "BluetoothInfoTable",
              values,
              "rowid " +
                  "=" + queryCursor.getInt(0),
                  null);
        }
      } else {
        // An unknown address gets a new info row, and the cursor is then replaced by a re-query so
        // that column 0 holds the new rowid for the scan insert below.
        DBUtil.insert(
            dbAdapter._database,
            "BluetoothInfoTable",
            new DBUtil.ContentValue[] {
                new DBUtil.ContentValue<String>(
                    "address",
                    address),
                new DBUtil.ContentValue<String>(
                    "name",
                    name)
            });

        queryCursor.close();

        // Fetch the row id of the newly inserted entry.
        queryCursor =
            dbAdapter._database.query(
                true,
                "BluetoothInfoTable",
                new String[] { "rowid" },
                "address" +
                    "= ?",
                    new String[] { String.valueOf(address) },
                    null, null, null, null);
        queryCursor.moveToFirst();
      }

      // Every sighting becomes its own row, so repeated scans of one device produce the counts
      // that the query side ranks.
      DBUtil.insert(
          dbAdapter._database,
          "BluetoothScanTable",
          new DBUtil.ContentValue[] {
              new DBUtil.ContentValue<Integer>(
                  "infoRow",
                  queryCursor.getInt(0)),
              new DBUtil.ContentValue<Long>(
                  "scanTimestamp",
                  nowSeconds),
              new DBUtil.ContentValue<Short>(
                  "scanLevel",
                  rssi),
              new DBUtil.ContentValue<Long>(
                  "scanTimestampTow",
                  CommonUtils.GetTOW(nowSeconds))
          });

      queryCursor.close();

      LOG.debug(String.format("Bluetooth device handling done."));

      // This component timestamp is what query results report as their time stamp.
      dbAdapter.updateComponentTimestamp(COMPONENT_NAME,
          System.currentTimeMillis() / 1000);
    }

    @Override
    public final void onConnectionStateChanged(
        BluetoothListener.ConnectionState connectionState,
        String connectedDeviceAddress) {

      boolean isConnected = (connectionState ==
          BluetoothListener.ConnectionState.CONNECTED);

      // Only a connect updates the remembered address and start time; a disconnect ignores its own
      // connectedDeviceAddress and closes the span of the last connected device.
      if (isConnected) {
        address = connectedDeviceAddress;
        connectionStart = System.currentTimeMillis() / 1000;
      }

      // Check if this address is stored in the database.
      Cursor queryCursor =
          dbAdapter._database.query(
              true,
              "BluetoothInfoTable",
              new String[] { "rowid" },
              "address" +
                  "= ?",
                  new String[] { String.valueOf(address) },
                  null, null, null, null);
      queryCursor.moveToFirst();

      // Make sure the address is in the database
      if (!queryCursor.isAfterLast()) {
        // Without a matching info row nothing is written, and only onDeviceFound creates info
        // rows.
        ContentValues values = new ContentValues();
        values.put("infoRow",
            queryCursor.getInt(0));

        values.put("connectionStart",
            connectionStart);

        // On connect, connectionEnd is set close to the start time; the update on disconnect later
        // moves it to the real end.
        long nowSeconds = System.currentTimeMillis() / 1000;
        values.put("connectionEnd",
            nowSeconds);

        values.put("connectionStartTow",
            CommonUtils.GetTOW(connectionStart));
        values.put("connectionEndTow",
            CommonUtils.GetTOW(nowSeconds));

        try {
          if (isConnected) {
            dbAdapter._database.insert(
                "BluetoothConnectionTable",
                null,
                values);
          } else {
            // The row is found by infoRow plus the remembered connectionStart, which together pick
            // out the span inserted at connect time.
            dbAdapter._database.update(
                "BluetoothConnectionTable",
                values,
                "infoRow" + " =" +
                    queryCursor.getInt(0) + " AND " +
                    "connectionStart" +
                    "= " + connectionStart,
                    null);
          }
        } catch (SQLiteException e) {
            LOG.error("Error in getting the Bluetooth connection table", e);
        }

        dbAdapter.updateComponentTimestamp(COMPONENT_NAME,
            System.currentTimeMillis() / 1000);
      }
      queryCursor.close();
    }
  }

  public BluetoothLogger() {
    // Applies to the scan task only; the truncate task's value comes from LogTruncateRunTimeMS.
    _taskRunTimeParam = -1;
  }

  @Override
  public boolean Run() {
    LOG.debug("Run()");
    // Each run only starts a scan through the listener; the logging happens in the callbacks.
    deviceListener.run();
    return true;
  }

  @Override
  public void init(Context context, DenaliDBAdapter dbAdapter) {
    // initialize the bluetooth logging task
    deviceListener = new BluetoothEventListener();

    // Start a scan every 30 minutes.
    configValues.put("logIntervalMS",
        1000 * 60 * 30);
    // No runtime parameter since the table requires no extra processing.
    configValues.put("LogTruncateRunTimeMS", 0);
    // Truncate tables every day.
    configValues.put("LogTruncateIntervalMS",
        24 * 60 * 60 * 1000); // 24 hours;

    // Keep 30 days of data.
    long thirtyDaysInSeconds = 30 * 24 * 60 * 60;
    // 30 days is 2,592,000 seconds, well inside int range, so the cast is exact.
    configValues.put("logTimeWindow",
        (int)thirtyDaysInSeconds);

    truncateTask._taskRunIntervalMS =
        configValues.get(
            "LogTruncateIntervalMS");
    truncateTask._taskRunTimeParam =
        configValues.get(
            "LogTruncateRunTimeMS");

    this.dbAdapter = dbAdapter;

    String version;
    // The three tables are rebuilt through DBUtil.recreate when no version is recorded or it
    // differs from 1.0.0a1; a failure is only logged, and the version is recorded anyway.
    if ((version = this.dbAdapter.getComponentVersion(
        BluetoothLogger.COMPONENT_NAME)) == null ||
        !version.equals("1.0.0a1")) {
      try {
        DBUtil.recreate(
            this.dbAdapter._database,
            "BluetoothInfoTable",
            DenaliContextEngineConstants.BluetoothInfoTableSchema);
        DBUtil.recreate(
            this.dbAdapter._database,
            "BluetoothScanTable",
            DenaliContextEngineConstants.BluetoothScanTableSchema);
        DBUtil.recreate(
            this.dbAdapter._database,
            "BluetoothConnectionTable",
            DenaliContextEngineConstants.BluetoothConnectionTableSchema);
      } catch (SQLiteException e) {
        LOG.error("Error in recreating the bluetooth table", e);
      }
    }
    this.dbAdapter.recordComponentVersion(
        BluetoothLogger.COMPONENT_NAME,
        "1.0.0a1");

    // Pushes the defaults into both tasks before start() is ever called.
    applyConfig();
  }

  @Override
  public void setConfig(String[][] config) {
    LOG.debug("setConfig()");
    for (int i = 0, nsize = config.length; i < nsize; ++i) {
      // Each entry is a key/value pair; both parts are trimmed and the value is parsed with
      // Integer.valueOf, so a non-numeric value throws NumberFormatException and stops the loop
      // partway.
      configValues.put(config[i][0].trim(),
          Integer.valueOf(config[i][1].trim()));
    }
    // An empty array changes nothing and skips the restart.
    if (config.length > 0) {
      applyConfig();
    }
  }

  private void applyConfig() {
    // logTimeWindow is not copied here because the truncate task reads it from configValues on
    // each run.
    _taskRunIntervalMS = configValues.get(
        "logIntervalMS");
    truncateTask._taskRunIntervalMS =
        configValues.get(
            "LogTruncateIntervalMS");
    truncateTask._taskRunTimeParam =
        configValues.get(
            "LogTruncateRunTimeMS");

    // Restarting a running task lets it pick up the new intervals.
    if (isRunning()) {
      Stop();
      Start();
    }
  }

  @Override
  public void Start() {
    super.Start();
    // The truncate task follows the same lifecycle as the scan task.
    truncateTask.Start();
  }

  @Override
  public void Stop() {
    super.Stop();
    truncateTask.Stop();
  }

  @Override
  public long ProcessTask() {
    // Returns the smaller of the two tasks' values, so one process() call serves both.
    return Math.min(super.ProcessTask(), truncateTask.ProcessTask());
  }

  @Override
  public void start() {
    // The listener is registered before the first scan is started, so it is in place to receive
    // results.
    BluetoothManager.theBluetoothManager().registerListener(deviceListener);
    Start();
  }

  @Override
  public void stop() {
    // The tasks are stopped first so no new scan starts after the listener is removed.
    Stop();
    BluetoothManager.theBluetoothManager().unregisterListener(deviceListener);
  }

  @Override
  public long process() {
    return ProcessTask();
  }
}
