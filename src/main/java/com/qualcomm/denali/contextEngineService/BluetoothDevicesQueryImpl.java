/*
 * Answers top-Bluetooth-device queries over the tables that BluetoothLogger fills, ranking devices
 * by how many scan rows or connection rows they have. Both public query methods pass a QueryKind
 * to one private builder. That builder can join VUInferenceEngineDurations to limit rows to a
 * POI's cluster, can add a time-window filter on the Tow columns, then groups by infoRow and sorts
 * by count. Each grouped row is then resolved to an address and name through a second lookup in
 * BluetoothInfoTable. init must run first, because every query goes through the stored dbAdapter.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.qualcomm.denali.cxsinterface.BluetoothDevicesQueryInterface;
import com.qualcomm.denali.cxsinterface.BluetoothDevicesQueryResult;
import com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants;
import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothDevicesQueryImpl implements DenaliContextEnginePlugin,
    BluetoothDevicesQueryInterface {
  public static final Logger LOG =
      LoggerFactory.getLogger(BluetoothDevicesQueryImpl.class);

  private DenaliDBAdapter dbAdapter;
  /**
   * Chooses the source table and the timestamp columns that QueryDevices filters on.
   */
  private enum QueryKind {
    SCAN,
    CONNECTION
  }
  /**
   * Performs a Bluetooth device query.
   */
  private BluetoothDevicesQueryResult QueryDevices(
      QueryKind queryKind,
      DenaliLocation filterByPOI,
      DenaliTimeWindow filterByTimeWindow,
      int MaxResult) {

    // The result starts as an empty answer with confidence 1 and status 0, stamped with the
    // logger's last-activity time, so the early return below still carries the timestamp.
    BluetoothDevicesQueryResult queryResult = new BluetoothDevicesQueryResult();

    queryResult.nConfidence = 1;
    queryResult.nStatus = 0;
    queryResult.nTimeStamp =
        dbAdapter.getComponentTimestamp(
            BluetoothLogger.COMPONENT_NAME);
    queryResult.setResultCount(0);

    // A MaxResult of 0 asks for nothing and returns the empty result without touching the tables;
    // a negative value means no row limit further down.
    if (MaxResult == 0) {
      return queryResult;
    }

    int poiId = -1;
    // A POI other than AnyPOI must map to a cluster id; if none is found the method returns null
    // rather than an empty result.
    if (!filterByPOI.equals(DenaliContextEngineServiceConstants.AnyPOI)) {
      poiId = CommonUtils.POIToClusterId(dbAdapter, filterByPOI);
      if (poiId < 0) {
        LOG.warn("POI not found!");
        return null;
      }
    }

    StringBuffer queryTable = null;
    if (queryKind == QueryKind.SCAN) {
      queryTable = new StringBuffer("BluetoothScanTable");
    } else if (queryKind == QueryKind.CONNECTION) {
      queryTable = new StringBuffer("BluetoothConnectionTable");
    }

    // The comma makes an implicit join, pairing each log row with each duration row, so the WHERE
    // clause built below must restrict vd to the matching cluster and time range.
    if (poiId >= 0) {
      queryTable.append(",VUInferenceEngineDurations vd");
    }

    StringBuffer queryString = new StringBuffer("");

    if (poiId >= 0) {
      // Scans are single instants tested against the duration's start and end, while connections
      // are spans compared with the duration's span through a CommonUtils range condition; in both
      // cases only durations of this cluster count.
      if (queryKind == QueryKind.SCAN) {
        queryString.append(
            "(" + CommonUtils.GetQueryStringRangeIsInDB(
                new String[] {"vd.startTime", "vd.endTime"},
                "scanTimestamp"));
	      } else if (queryKind == QueryKind.CONNECTION) {
          queryString.append(
              "(" + CommonUtils.GetRangeQueryString(
                  new String[] {"connectionStart", "connectionEnd"},
                  new String[] {"vd.startTime", "vd.endTime"}));
        }
      queryString.append(" AND vd.clusterId=" + poiId);
      queryString.append(")");
    }

    boolean anyTimeWindow =
        filterByTimeWindow.equals(
            DenaliContextEngineServiceConstants.AnyTimeWindow);
    // The window is converted to a two-element seconds array and matched against the Tow columns
    // written by BluetoothLogger, joined with AND onto any POI clause.
    if (!anyTimeWindow) {
      long timeWindow[] = new long[2];
      CommonUtils.DenaliTimeWindowToSeconds(filterByTimeWindow, timeWindow);
      if (queryString.length() > 0) {
        queryString.append(" AND ");
      }
      if (queryKind == QueryKind.SCAN) {
        queryString.append(
            CommonUtils.GetQueryStringDBIsInRange(
                "scanTimestampTow", timeWindow));
      } else if (queryKind == QueryKind.CONNECTION) {
        queryString.append(
            CommonUtils.GetRangeQueryString(
                new String[] {
                    "connectionStartTow",
                    "connectionEndTow"},
                    new Long[] {timeWindow[0], timeWindow[1]}));
      }
    }

    String maxRowString = null;
    // For example, MaxResult 5 yields LIMIT 5, while -1 leaves maxRowString null and every group
    // is returned.
    if (MaxResult > 0) {
      maxRowString = Integer.toString(MaxResult);
    }

    // Builds roughly SELECT infoRow, COUNT(*) FROM tables WHERE filter GROUP BY infoRow ORDER BY 2
    // DESC, so column 0 is the info row id and column 1 is the hit count, with the most frequent
    // device first.
    String queryBuilderString =
        SQLiteQueryBuilder.buildQueryString(
            false, // not distinct
            queryTable.toString(),
            new String[] {
                "infoRow", "COUNT(*)" },
            queryString.toString(),
            "infoRow",
            null,  // don't care about having
            "2 DESC",  // sort by count(*) DESC
            maxRowString);

    Cursor resultQueryCursor = null, infoCursor = null;
    try {
      resultQueryCursor = dbAdapter._database.rawQuery(
          queryBuilderString,
          null);

      queryResult.setResultCount(resultQueryCursor.getCount());

      int idx = 0;
      if (resultQueryCursor.moveToFirst()) {
        do {
          // infoRow holds the rowid of a BluetoothInfoTable row, so each ranked row is turned into
          // an address and name with a per-row lookup.
          String queryStringBT = String.format("rowid=%d",
              resultQueryCursor.getInt(0));

          infoCursor = dbAdapter._database.query(
              "BluetoothInfoTable",
              null,
              queryStringBT, 
              null, // selectionArgs,
              null, // group by
              null, // having
              null);
          // If the info row is missing, the slot is left untouched but idx still advances, so
          // positions stay aligned with the ranking.
          if (infoCursor.moveToFirst()) {
            int addrIdx =
                infoCursor.getColumnIndex("address");
            int nameIdx =
                infoCursor.getColumnIndex("name");

            queryResult.results[idx].address = infoCursor.getString(addrIdx);
            queryResult.results[idx].name = infoCursor.getString(nameIdx);
            queryResult.results[idx].count = resultQueryCursor.getInt(1);
          }
          infoCursor.close();
          // Setting the cursor to null after closing it keeps the finally block from closing the
          // same cursor twice.
          infoCursor = null;
          ++idx;
        } while (resultQueryCursor.moveToNext() &&
            idx < queryResult.results.length);
      }
    } catch (SQLiteException e) {
      // A database error is logged rather than thrown, and the partly filled result is still
      // returned.
      LOG.error("Error in bluetooth info query", e);
    } finally {
      if (resultQueryCursor != null) {
        resultQueryCursor.close();
      }
      if (infoCursor != null) {
        infoCursor.close();
      }
    }

    return queryResult;
  }

  /**
   * Performs a Bluetooth device query.
   */
  @Override
  public BluetoothDevicesQueryResult GetTopBluetoothDevicesByTimesConnected(
      DenaliLocation filterByPOI,
      DenaliTimeWindow filterByTimeWindow,
      int MaxResult) {

    // Ranks devices by their number of rows in BluetoothConnectionTable.
    return QueryDevices(QueryKind.CONNECTION,
        filterByPOI,
        filterByTimeWindow,
        MaxResult);
  }

  /**
   * Performs a Bluetooth device query.
   */
  @Override
  public BluetoothDevicesQueryResult GetTopBluetoothDevicesByTimesScanned(
      DenaliLocation filterByPOI,
      DenaliTimeWindow filterByTimeWindow,
      int MaxResult) {

    // Ranks devices by their number of rows in BluetoothScanTable.
    return QueryDevices(QueryKind.SCAN,
        filterByPOI,
        filterByTimeWindow,
        MaxResult);
  }

  @Override
  public void init(Context context, DenaliDBAdapter dbAdapter) {
    // Only stores the adapter and records a version under the class name; the tables it reads are
    // created by BluetoothLogger.init.
    this.dbAdapter = dbAdapter;
    this.dbAdapter.recordComponentVersion(this.getClass().toString(),
        "1.0.0a1");
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public void setConfig(String[][] config) {
  }

  @Override
  public long process() {
    // Has no recurring work of its own and returns -1 on every call.
    return -1L;
  }
}
