package com.qualcomm.denali.contextEngineService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the shared "Denali" database. Call open() before any query method, because _database stays
 * null until then.
 */
public class DenaliDBAdapter {

	private final Context context;
	private final DatabaseHelper dbHelper;
	/**
	 * Plugins read this handle directly to reach their own tables in the same database.
	 */
	public SQLiteDatabase _database;
	private DenaliDBNotifier notifier;

	public final static Logger LOG = LoggerFactory
			.getLogger(DenaliDBAdapter.class);

	/**
	 * @param _context Context used to open and delete the database
	 * @param _notifier Notified whenever a component timestamp is updated
	 */
	public DenaliDBAdapter(Context _context, DenaliDBNotifier _notifier) {
		this.context = _context;
		this.dbHelper = new DatabaseHelper(context);
		notifier = _notifier;
	}

	/**
	 * DatabaseHelper extends SQLiteOpenHelper and opens the "Denali"
	 * database at version 1. SQLiteOpenHelper takes care of
	 * opening, creation, upgrading etc of the database tables.
	 **/
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "Denali", null,
					1);// name and version
		}

		/**
		 * This is called only when the tables are created for the first time.
		 **/
		@Override
		public final void onCreate(SQLiteDatabase db) {
			LOG.debug("Creating common database tables.");
			DBUtil.recreate(db, "DataLoggerInfoTable",
					DenaliContextEngineConstants.DataLoggerInfoTableSchema);
		}

		/*
		 * This method is called when the database version changes; all old
		 * data is dropped and the tables are recreated.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any version change discards every recorded component version and timestamp.
			LOG.debug("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS DataLoggerInfoTable");
			onCreate(db);
		}
	}

	// ---opens the database---
	public DenaliDBAdapter open() throws SQLException {
		LOG.debug("open()");
		// Open/Create Database in writable mode
		_database = dbHelper.getWritableDatabase();
		// Guards the shared handle with locks so that calls from different threads are serialized.
		_database.setLockingEnabled(true);
		return this;
	}

	// ---closes the database---
	public void close() {
		LOG.debug("close()");
		dbHelper.close();
	}


	/**
	 * Deletes the whole database file by name, including the VU tables used by other plugins, not
	 * only DataLoggerInfoTable.
	 */
	public void drop() {
		context.deleteDatabase("Denali");
	}


	//-----------------------------------------------
	/// Setting/retrieving component initialization data
	//-----------------------------------------------

	/**
	* Records the component's version.
	* 
	* @param ComponentName The name of the component
	* @param ComponentVersion The version of the component
	* @return row ID
	*/
	public long recordComponentVersion(String ComponentName, String ComponentVersion) {
		LOG.debug("recordComponentVersion(): " + ComponentName + " " + ComponentVersion);
		// Stays 0 when the stored version already matches. After an update it holds the
		// affected-row count (1); after an insert it holds the new row ID, or -1 if the insert
		// fails.
		long rowId = 0;
		String qry, curr_version;
		Cursor cursor;
		
		// Update component table by inserting new row or updating version number of existing row
		ContentValues initialValues = new ContentValues();
		initialValues.put("component_name", ComponentName);
		initialValues.put("version", ComponentVersion);
		qry = "component_name= ?";
		// Only the first matching row is examined, so component names are expected to be unique.
		cursor = _database.query(true, "DataLoggerInfoTable", new String[] {"rowid", "component_name", "version"}, 
				qry, new String[] { String.valueOf(ComponentName) }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			if(!cursor.isAfterLast()) {
				// Only update the row if the recorded version differs from the new one
				curr_version = cursor.getString(2);
				if (0 != curr_version.compareTo(ComponentVersion)) {
					LOG.debug("Component has been upgraded!");
					// The update is keyed on the rowid of the row just read. The timestamp column
					// is not in initialValues, so the stored timestamp is kept.
					rowId = _database.update("DataLoggerInfoTable", initialValues, "rowid =" + cursor.getInt(0), null);
				}
			}
			else {
				// This is a new component
				LOG.debug("New component!");
				// No timestamp is written here; only updateComponentTimestamp sets it.
				rowId = _database.insert("DataLoggerInfoTable", null, initialValues);
			}
			cursor.close();
		}
		else {
			LOG.error("Error writing component version!");
		}
		
		return rowId;
	}

	/** 
	* Gets recorded component version.
	* 
	* @param ComponentName The name of the component
	* @return The current component version or null if it has not been registered properly
	*/
	public String getComponentVersion(String ComponentName) {
		LOG.debug("getComponentVersion(): " + ComponentName);
		
		String version = null;
		Cursor cursor;

		String qry = "component_name= ?";
		cursor = _database.query(true, "DataLoggerInfoTable", new String[] { "component_name", "version" }, qry, new String[] { String.valueOf(ComponentName) }, null, null, null, null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			if(!cursor.isAfterLast())
				version = cursor.getString(1);
			else
				LOG.error("Component " + ComponentName + " has not properly registered!");
			cursor.close();		
		}
		else {
			LOG.error("Error reading version!");
		}

		return version;
	}

	/**
	 * Gets last component run timestamp
	 * 
	 * @param ComponentName The name of the component
	 * @return The last run timestamp or -1 on error
	 */
	public int getComponentTimestamp(String ComponentName) {
		LOG.debug("getComponentTimestamp(): " + ComponentName);
		
		// Stays -1 when the component has no row or the query returned no cursor.
		int timestamp = -1;
		Cursor cursor;

		String qry = "component_name= ?";
		cursor = _database.query(true, "DataLoggerInfoTable", new String[] { "component_name", "timestamp" }, qry, new String[] { String.valueOf(ComponentName) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
				timestamp = cursor.getInt(1);
			else
				LOG.error("Component " + ComponentName + " has not properly registered!");
			cursor.close();		
		}
		else {
			LOG.error("Error reading timestamp!");
		}

		return timestamp;
	}

	/**
	 * Sets new component run timestamp and notifies the listener of the data change
	 * 
	 * @param ComponentName The name of the component
	 * @param timestamp The new timestamp
	 */
	public void updateComponentTimestamp(String ComponentName, long timestamp) {
		LOG.debug("updateComponentTimestamp(): " + ComponentName + " " + timestamp);
		String qry, version;
		Cursor cursor;

		qry = "component_name= ?";
		cursor = _database.query(true, "DataLoggerInfoTable", new String[] {"rowid", "component_name", "version", "timestamp"}, 
				qry, new String[] { String.valueOf(ComponentName) }, null, null, null, null);

		if (cursor != null) {
			try {
				cursor.moveToFirst();
				if(!cursor.isAfterLast()) {
					ContentValues updatedValues = new ContentValues();
					updatedValues.put("component_name", ComponentName);
					// The version is read back from the row so that rewriting the row keeps it
					// unchanged.
					version = cursor.getString(2);
					updatedValues.put("version", version);
					updatedValues.put("timestamp", timestamp);
					_database.update("DataLoggerInfoTable", updatedValues, "rowid =" + cursor.getInt(0), null);
				}
				else {
					LOG.error("Component " + ComponentName + " has not properly registered!");
				}
			}
			catch (SQLiteException e) {
				LOG.error("Error udpating timestamp! " + e.getMessage());
			}
			finally {
				cursor.close();
			}

			// The listener is called whenever a cursor was returned, including when no row matched
			// or the update threw.
			notifier.DatabaseChanged(ComponentName);
		}
		else {
			LOG.error("Error udpating timestamp!");
		}
	}
}
