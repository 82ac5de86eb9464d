/*
 * Records each change in the battery "plugged" value into a SQLite table, and provides static
 * helpers that turn that history into seconds spent charging over a time range, at a place, or
 * inside a weekly time window. init must run before anything else: it stores the context and
 * database adapter, fills default settings and creates the logger and compute task. start hands
 * the context to the logger, which registers a battery broadcast receiver, and copies the settings
 * into the compute task before starting it. setConfig overwrites settings and restarts the compute
 * task if either task is running, and process delegates to the compute task.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;

import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChargingStatePluginImpl implements DenaliContextEnginePlugin {

	public static final Logger LOG = LoggerFactory
			.getLogger(ChargingStatePluginImpl.class);
	/**
	 * The runtime class string, used as the key when recording the component version in init and
	 * when the receiver updates the component timestamp.
	 */
	final String componentName = this.getClass().toString();
	/**
	 * init fills this with Integer defaults, but setConfig stores String values under the same
	 * keys; start and setConfig read both kinds back through getAsInteger.
	 */
	private final ContentValues config = new ContentValues();
	private DenaliDBAdapter dbAdapter;
	private Context context;
	private ChargingStateDataLogger chargingStateLogger;
	private ChargeStateComputeTask computeTask;

	/**
	 * Default Constructor
	 */
	public ChargingStatePluginImpl() {
		super();
	}

	/**
	 * Stateless static helpers over charge history; all times are whole seconds held in ints, and
	 * most of them assume events sorted by ascending timestamp.
	 */
	static public class ChargingStateQueryServiceHelper {
		// ----------------------------------------------------------------
		//
		// Internal class for charge state event
		//
		// ----------------------------------------------------------------
		public static class ChargeEvent {
			/**
			 * The raw plugged value as the receiver stored it; CalculateChargeTime treats only 1
			 * and 2 as charging states and every other value as not charging.
			 */
			public int nChargeState;
			/**
			 * Seconds since the epoch, written by the receiver as currentTimeMillis / 1000.
			 */
			public int nTimestamp;
		}

		// ----------------------------------------------------------------
		//
		// Internal class for time interval calculation
		//
		// ----------------------------------------------------------------
		public static class TimeInterval {
			public int nStartTime;
			public int nEndTime;

			public TimeInterval(int start, int end) {
				nStartTime = start;
				nEndTime = end;
			}
		}

		// ----------------------------------------------------------------
		//
		// Columns read from the charging state table
		//
		// ----------------------------------------------------------------
		public static final String[] projection = new String[] { "state",
				"timestamp" };

		// ----------------------------------------------------------------
		//
		// Cache charge state History
		//
		// ----------------------------------------------------------------
		public static Vector<ChargeEvent> CacheChargeStateHistory(
				DenaliDBAdapter db) {
			// Reads every row sorted by time and keeps a row only when its state differs from the
			// row before, so the vector holds transitions. Example: rows
			// (0,100),(0,150),(1,200),(1,260),(0,300) give (0,100),(1,200),(0,300). A query that
			// cannot be built, or fails, yields an empty vector.
			int nRowIndex, nRows, nPreviousState;
			String queryString;
			Vector<ChargeEvent> chargeStateHistory = new Vector<ChargeEvent>();

			queryString = SQLiteQueryBuilder.buildQueryString(false,
					"ChargingStateTable", projection, null, null, null,
					"2 ASC", null); // sort by Timestamp
									// ascending
			if (queryString != null) {
				LOG.debug("Running query: " + queryString);
			} else {
				LOG.error("Query string could not be built.");
				return chargeStateHistory;
			}

			// Execute the query
			try {

				Cursor cursor = db._database.rawQuery(queryString, null);

				// moveToFirst is false for an empty result, so nothing is added and the empty
				// vector is returned.
				if (cursor.moveToFirst() && (nRows = cursor.getCount()) != 0) {
					// Sentinel that no stored state should equal, so the first row is always
					// recorded.
					nPreviousState = -1;

					for (nRowIndex = 0; nRowIndex < nRows; nRowIndex++) {
						int nCurrentState;
						nCurrentState = cursor.getInt(0);

						if (nCurrentState != nPreviousState) {
							// Insert the charge state
							ChargeEvent chargeEvent = new ChargeEvent();

							chargeEvent.nChargeState = nCurrentState;
							chargeEvent.nTimestamp = cursor.getInt(1);
							chargeStateHistory.add(chargeEvent);
						}

						// A change from 1 to 2 (or back) still counts as a new event here;
						// CalculateChargeTime keeps the run going across it.
						nPreviousState = nCurrentState; // not trying to merge
														// different charging
														// states

						cursor.moveToNext();
					}
				}

				cursor.close();
			} catch (SQLiteException exception) {
				LOG.error("Error in charging state table query", exception);
			}

			return chargeStateHistory;
		}

		// ----------------------------------------------------------------
		//
		// End of CacheChargeStateHistory
		//
		// ----------------------------------------------------------------

		// ----------------------------------------------------------------
		//
		// Time to Percentage API
		//
		// ----------------------------------------------------------------
		public static int TimeToPercentage(final int nNumerator,
				final int nDenominator) {
			// Integer division truncates, e.g. 3600 of 86400 gives 4. A zero numerator or
			// denominator returns 0 instead of dividing by zero.
			int nPercentage = 0;
			if (nNumerator != 0 && nDenominator != 0)
				nPercentage = (nNumerator * 100) / nDenominator;

			return nPercentage;
		}

		// ----------------------------------------------------------------
		//
		// Get observed data range from vector
		//
		// ----------------------------------------------------------------
		public static TimeInterval GetObservedDataRange(
				Vector<ChargeEvent> vChargeStateHistory) {
			// Takes the first and last timestamps as the span of the whole history, which is
			// correct only because the vector is in ascending order; an empty vector returns null.
			ChargeEvent first;
			ChargeEvent last;
			TimeInterval timeInterval = null;

			if (vChargeStateHistory.size() > 0) {
				first = vChargeStateHistory.firstElement();
				last = vChargeStateHistory.lastElement();

				if (first != null && last != null) {
					timeInterval = new TimeInterval(first.nTimestamp,
							last.nTimestamp);
				}
			}

			return timeInterval;
		}

		// ----------------------------------------------------------------
		//
		// Get initial charge state from vector given a time
		//
		// ----------------------------------------------------------------
		public static int GetInitialChargeState(
				Vector<ChargeEvent> vChargeStateHistory, int nStartTime) {
			// Returns the state of the last event strictly before nStartTime, or 0 if there is
			// none. Example: events (1,100),(0,200),(2,300) give 0 for start 250, 2 for start 350
			// and the default 0 for start 100.
			int nInitialChargeState = 0;
			Iterator<ChargeEvent> itorChargeEventVector = vChargeStateHistory
					.iterator();

			while (itorChargeEventVector.hasNext()) {
				ChargeEvent event = itorChargeEventVector.next();

				// find lowest time interval event
				if (event.nTimestamp < nStartTime)
					nInitialChargeState = event.nChargeState;
				else
					break;
			}

			return nInitialChargeState;
		}

		// ----------------------------------------------------------------
		//
		// Calculate Charge Time at given time interval
		//
		// ----------------------------------------------------------------
		public static ChargeTime CalculateChargeTime(
				Vector<ChargeEvent> vChargeStateHistory, int nInitialChargeState, TimeInterval interval) {
			// nChargeStarts holds the start of the open charging run, with 0 meaning no run, so a
			// run cannot begin at timestamp 0. Example: interval 1000 to 2000, initial state 0,
			// events (1,1200),(0,1500),(2,1800): 300 seconds for 1200 to 1500, then the run opened
			// at 1800 is closed at the end for 200 more, giving 500 charging of 1000 observed.
			ChargeTime chargeTime = new ChargeTime();
			int nChargeStarts = 0, nChargeStops = 0;
			
			chargeTime.nStatus = 0;
			chargeTime.nChargingSeconds = 0;
			
			// Any nonzero initial state opens a run at the interval start, because charging was
			// already in progress when the interval began.
			if (nInitialChargeState == 0)
				nChargeStarts = 0;
			else
				nChargeStarts = interval.nStartTime;
			
			Iterator<ChargeEvent> it = vChargeStateHistory.iterator();
			
			while (it.hasNext()) {
				ChargeEvent event = it.next();
				
				// Events after the end stop the loop early, which relies on ascending order;
				// events before the start are skipped because the initial state already covers
				// them.
				if (event.nTimestamp <= interval.nEndTime) {
					if (event.nTimestamp >= interval.nStartTime) {
						// states 1 and 2 count as charging
						if (1 == event.nChargeState ||
							2 == event.nChargeState) {
							// A change between AC and USB continues the running charge.
							if (nChargeStarts == 0)
								nChargeStarts = event.nTimestamp;
							// Cleared so that a run still open after the loop is closed at the
							// interval end below.
							nChargeStops = 0;
						} else {
							if (nChargeStarts != 0) {
								nChargeStops = event.nTimestamp;
								chargeTime.nChargingSeconds += nChargeStops- nChargeStarts;
								nChargeStarts = 0;
							}
						}
					}
				} else {
					break;
				}
			}
			
			if (nChargeStarts != 0 && nChargeStops == 0) {
				chargeTime.nChargingSeconds += interval.nEndTime - nChargeStarts;
			}
			
			chargeTime.nObservedSeconds = interval.nEndTime - interval.nStartTime;
			
			return chargeTime;
		}

		// ----------------------------------------------------------------
		//
		// Calculate Charge Time at given POI
		//
		// ----------------------------------------------------------------
		public static ChargeTime CalculateChargeTimeAtPOI(
				Vector<ChargeEvent> vChargeStateHistory, DenaliDBAdapter db,
				TimeInterval timeInterval, DenaliLocation location) {
			// Status is 1 when the location has no cluster, 3 when the query cannot be built and 4
			// on an SQLite error. Otherwise it is 0 if any visit overlapped the interval, and it
			// stays 1 if none did.
			int vPlaceId;
			int startTime = 0, endTime = 0, nInitialChargeState = 0;
			String queryString, whereClause;
			ChargeTime chargeTime = new ChargeTime();

			int nAggregateObservedSeconds = 0, nAggregateChargingSeconds = 0;

			chargeTime.nStatus = 1;
			vPlaceId = CommonUtils.POIToClusterId(db, location);
			if (vPlaceId >= 0) {
				whereClause = "clusterId=" + vPlaceId;
			} else {
				LOG.warn("POI not found!");
				return chargeTime;
			}

			// Visits to the cluster sorted by startTime (second column); indexes 1 and 2 read the
			// start and end.
			queryString = SQLiteQueryBuilder.buildQueryString(false,
					"VUInferenceEngineDurations", new String[] { "clusterId",
							"startTime", "endTime" }, whereClause, null, null,
					"2 ASC", null); // sort by start time

			if (queryString == null) {
				LOG.error("Query string could not be built.");
				chargeTime.nStatus = 3;
				return chargeTime;
			}

			// Execute the query
			try {

				Cursor cursor = db._database.rawQuery(queryString, null);

				while (cursor.moveToNext()) {
					startTime = cursor.getInt(1);
					endTime = cursor.getInt(2);

					// Each visit is clipped to the interval, e.g. a visit from 500 to 1500 with
					// interval 1000 to 3000 is measured from 1000 to 1500.
					if (startTime < timeInterval.nStartTime) {
						startTime = timeInterval.nStartTime;
					}

					if (endTime > timeInterval.nEndTime) {
						endTime = timeInterval.nEndTime;
					}

					// After clipping, a visit wholly outside the interval has end <= start and is
					// skipped.
					if (endTime > startTime) {
						
						LOG.debug("Inspecting duration " + startTime + "->" + endTime);
						// The initial state is looked up separately for each visit, so charging
						// that started before the visit is counted from the visit's start.
						nInitialChargeState = GetInitialChargeState(vChargeStateHistory, startTime);
						ChargeTime temp = CalculateChargeTime(vChargeStateHistory, nInitialChargeState, new TimeInterval(startTime, endTime));
						chargeTime.nStatus = temp.nStatus;
						nAggregateObservedSeconds += temp.nObservedSeconds;
						nAggregateChargingSeconds += temp.nChargingSeconds;
					}
				}

				cursor.close();
				// Totals are copied only after the loop completes; on an exception they stay 0.
				chargeTime.nChargingSeconds = nAggregateChargingSeconds;
				chargeTime.nObservedSeconds = nAggregateObservedSeconds;
			} catch (SQLiteException exception) {
				chargeTime.nStatus = 4;
				LOG.error("Error in the VU duration query", exception);
			}

			return chargeTime;
		}

		// ----------------------------------------------------------------
		//
		// Calculate Charge Time at given Time Window
		//
		// ----------------------------------------------------------------
		public static ChargeTime CalculateChargeTimeDuringTimeWindow(
				Vector<ChargeEvent> vChargeStateHistory,
				TimeInterval timeInterval, DenaliTimeWindow timeWindow) {

			int startTime = 0, endTime = 0;
			long[] timeWindows = new long[2];
			int nInitialChargeState = 0;
			ChargeTime chargeTime = new ChargeTime();

			chargeTime.nStatus = 0;

			// Takes the value CommonUtils.GetTOW returns for the interval start away from that
			// start, then adds the window's first value from DenaliTimeWindowToSeconds. The loop
			// below steps by 604800 seconds, so the window repeats once a week from this point.
			startTime = (int) CommonUtils.GetTOW(timeInterval.nStartTime);
			startTime = timeInterval.nStartTime - startTime;
			CommonUtils.DenaliTimeWindowToSeconds(timeWindow, timeWindows);
			startTime += timeWindows[0];

			// 604800 seconds in one week
			if (startTime >= timeInterval.nEndTime) {
				// Moves the first window back one week so that a window overlapping the range is
				// not skipped.
				startTime = startTime - 604800;
			}

			// 86400 seconds in one day
			endTime = startTime
					+ (timeWindow.nWindowLength * (86400 / timeWindow.nResolution));

			// Window length in seconds is nWindowLength * (86400 / nResolution), e.g. length 2 at
			// resolution 24 gives 2 * 3600 = 7200. The division is integer division, and a
			// resolution of zero throws ArithmeticException.
			while (startTime < timeInterval.nEndTime) {
				// Only windows that overlap the observed range are measured; the others are only
				// logged.
				if (endTime >= timeInterval.nStartTime
						&& startTime <= timeInterval.nEndTime) {
					LOG.debug("Inspecting TimeWindow " + startTime + "->"
							+ endTime);
					nInitialChargeState = GetInitialChargeState(
							vChargeStateHistory, startTime);
					ChargeTime temp = CalculateChargeTime(
							vChargeStateHistory,
							nInitialChargeState,
							new TimeInterval(startTime, Math.min(
									endTime, timeInterval.nEndTime)));
					chargeTime.nStatus = temp.nStatus;
					// Observed time adds the full window length, while charging time comes from
					// the interval clipped at the range end.
					chargeTime.nObservedSeconds += endTime - startTime;
					chargeTime.nChargingSeconds += temp.nChargingSeconds;
				} else
					LOG.debug("Skipping TimeWindow " + startTime + "->" + endTime);

				startTime += 604800;
				endTime += 604800;

			}

			return chargeTime;
		}

		// ----------------------------------------------------------------
		//
		// Internal Class declaration for charge time
		//
		// ----------------------------------------------------------------
		static public class ChargeTime {
			/**
			 * nStatus follows the codes set by CalculateChargeTimeAtPOI; the other calculators
			 * leave it 0.
			 */
			public int nObservedSeconds;
			public int nChargingSeconds;
			public int nStatus;

			public ChargeTime() {
				nObservedSeconds = nChargingSeconds = nStatus = 0;
			}
		}

	}

	/**
	 * dbAdapter is set by the plugin's init and context by its start; Start uses both, so they
	 * must be assigned before Start is called.
	 */
	class ChargingStateDataLogger extends DenaliContextEngineRecurringTask {

		public Logger logger = LoggerFactory
				.getLogger(ChargingStateDataLogger.class);

		DenaliDBAdapter dbAdapter;

		Context context;

		/**
		 * Reset to -1 by Start, so the first broadcast after each start always writes a row.
		 */
		private int lastPluggedState;

		private final ChargingStatePluginImpl plugin;

		/**
		 * Inner Broadcast receiver class
		 */
		public class BatteryNotificationReceiver extends BroadcastReceiver {

			private ChargingStateDataLogger dataLogger = ChargingStateDataLogger.this;

			/**
			 * Called when new battery notification broadcast received
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				dataLogger.logger
						.trace("BatteryNotificationReceiver.onReceive() received a broadcast.");

				int nCurrentPluggedState;

				// Only insert if the "plugged" value has changed
				if (intent.hasExtra("plugged")) {
					nCurrentPluggedState = intent.getIntExtra("plugged", 0);

					// Battery broadcasts also arrive for other battery changes; only a different
					// plugged value is stored.
					if (nCurrentPluggedState != dataLogger.lastPluggedState) {
						// The state has changed, this is a new entry. Save the
						// new state
						dataLogger.lastPluggedState = nCurrentPluggedState;
						dataLogger.logger
								.debug("New charging state notification received.");

						try {
							// Create map of values to insert to database
							ContentValues map = new ContentValues();
							map.put("state",
									nCurrentPluggedState);
							// Stored in whole seconds, which is what the int timestamps in
							// ChargeEvent expect.
							map.put("timestamp",
									System.currentTimeMillis() / 1000L);

							// Insert map to database
							long id = dataLogger.dbAdapter._database
									.insert("ChargingStateTable",
											null, map);

							dataLogger.logger
									.trace("Inserted new row.  rowid=" + id);

							dataLogger.dbAdapter.updateComponentTimestamp(
									plugin.componentName,
									System.currentTimeMillis() / 1000L);
						} catch (SQLiteException e) {
							dataLogger.logger.error(
									"Failed to log battery event.", e);
						}
					} else {
						dataLogger.logger
								.trace("Duplicate charging state notification received.");
					}
				}

			}
		}

		private BatteryNotificationReceiver batteryReceiver;

		/**
		 * Constructor
		 */
		ChargingStateDataLogger(ChargingStatePluginImpl plugin) {
			super();
			this.plugin = plugin;
		}

		/**
		 * Code to start / enable logging
		 */
		@Override
		public void Start() {
			logger.debug("Start()");

			lastPluggedState = -1;

			// Make sure database table is up-to-date
			try {
				// A failure here is only logged; the receiver is still registered afterwards.
				DBUtil.create(dbAdapter._database,
						"ChargingStateTable",
						DenaliContextEngineConstants.ChargingStateTableSchema);
				logger.debug("Creating ChargingStateTable");
			} catch (SQLiteException e) {
				logger.error("Failed to re-create ChargingStateTable", e);
			}

			// Register for battery notifications
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryReceiver = new BatteryNotificationReceiver();
			// Stop unregisters this same instance, so a new receiver is created on each Start.
			context.registerReceiver(batteryReceiver, filter);
		}

		/**
		 * Code to stop / disable logging
		 */
		@Override
		public void Stop() {
			logger.debug("Stop");
			context.unregisterReceiver(batteryReceiver);
		}

	}

	/**
	 * setConfig, start and process all use the tasks created here, so this must run first.
	 */
	public void init(Context applicationContext, DenaliDBAdapter db) {

		LOG.debug("init()");

		/*
		 * Initialize a reference to the application context so this service can
		 * be restarted later.
		 */
		context = applicationContext;

		/*
		 * Set default parameters
		 */

		// Compute interval
		config.put("computeIntervalMS",
				Integer.valueOf(86400000));

		// Compute run time parameter
		config.put("computeRunTime",
				Integer.valueOf(0));

		// Log size
		config.put("logSize",
				Integer.valueOf(1000));

		// Log time window size
		config.put("logTimeWindowSize",
				Integer.valueOf(60));

		// Persist the db reference
		dbAdapter = db;

		// Save the component's version
		db.recordComponentVersion(componentName,
				"1.0.0a1");

		// Create task instances
		chargingStateLogger = new ChargingStateDataLogger(this);
		// The logger gets the adapter now but its context only in start.
		chargingStateLogger.dbAdapter = dbAdapter;

		computeTask = new ChargeStateComputeTask();
		computeTask.dbAdapter = db;

	}

	@Override
	public void start() {
		LOG.debug("start()");

		// Start the data gather task
		chargingStateLogger.context = context;
		// The context is assigned just before Start because Start registers the receiver through
		// it.
		chargingStateLogger.Start();

		// Start the compute task
		// Values from setConfig arrive as strings. getAsInteger parses them, but an unparsable
		// value returns null and the unboxing throws.
		computeTask._taskRunIntervalMS = config.getAsInteger("computeIntervalMS");
		computeTask._taskRunTimeParam = config.getAsInteger("computeRunTime");
		computeTask.logSize = config.getAsInteger("logSize");
		computeTask.logTimeWindowSize = config.getAsInteger("logTimeWindowSize");

		computeTask.Start();
	}

	/**
	 * Stops processing by this plugin.
	 */
	@Override
	public void stop() {

		LOG.debug("stop()");

		chargingStateLogger.Stop();
		computeTask.Stop();

	}

	/**
	 * Sets configuration parameters for this plugin using the same style of
	 * ConfigInfo array as elsewhere in this code base.
	 * 
	 * @param configuration
	 *            An array of key value pairs for configuration options.
	 */
	@Override
	public void setConfig(String[][] configuration) {

		LOG.debug("setConfig()");

		// Each row must have at least two entries, a key and a value; both are trimmed, and the
		// value is stored as a String over any earlier default.
		int nPairs = configuration.length;

		for (int i = 0; i < nPairs; i++) {

			String key = configuration[i][0].trim();
			String value = configuration[i][1].trim();
			config.put(key, value);

		}

		// Restart the task to pick up the new settings
		if (computeTask.isRunning() || chargingStateLogger.isRunning()) {
			LOG.debug("Restarting plugin ...");

			// Only the compute task is restarted to pick up the new settings; the logger keeps its
			// receiver. If only the logger was running, this also starts the compute task.
			computeTask.Stop();
			computeTask._taskRunIntervalMS = config.getAsInteger("computeIntervalMS");
			computeTask._taskRunTimeParam = config.getAsInteger("computeRunTime");
			computeTask.logSize = config.getAsInteger("logSize");
			computeTask.logTimeWindowSize = config.getAsInteger("logTimeWindowSize");
			computeTask.Start();
		}
	}

	@Override
	public long process() {
		// Passes the compute task's return value through unchanged.
		return computeTask.ProcessTask();
	}

}
