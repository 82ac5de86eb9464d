/*
 * Ranks contacts or phone numbers by how many calls, messages or other interactions were logged,
 * by running grouped count queries against an interactions table reached through the shared
 * database adapter. The plugin's init stores the adapter, fills default settings, records a
 * component version and creates the compute task. start copies the settings into that task, starts
 * it and creates the two query services, so the service getters return null until start has run.
 * setConfig overwrites settings and, if the task is running, stops it and calls start again. Each
 * query method builds SQL with ContactsQueryBuilder, runs it raw and copies the rows into a
 * ContactsQueryResult with a status code.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.qualcomm.denali.cxsinterface.ContactsQueryInterface;
import com.qualcomm.denali.cxsinterface.ContactsQueryResult;
import com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants;
import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;
import com.qualcomm.denali.cxsinterface.PhoneNumbersQueryInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle order matters: init must run before start, stop, setConfig or process, because all of
 * them use the task that init creates.
 */
public class ContactsPluginImpl implements DenaliContextEnginePlugin {
    /**
     * Holds settings by key; defaults are stored as Integers by init, while setConfig stores
     * trimmed Strings, which start converts back through getAsInteger.
     */
    private final ContentValues configValues = new ContentValues();
    /**
     * Class.toString() yields "class " plus the full class name; this string is the key for both
     * recordComponentVersion and getComponentTimestamp, so the queries read the timestamp recorded
     * under this plugin.
     */
    final String pluginName = getClass().toString();
    private DenaliDBAdapter dbAdapter;
    private ContactsComputeTask task;
    Context context;

    /**
     * Replaced with a new instance on every start(), including the restart done by setConfig.
     */
    private ContactsQueryService contactsQueryService;
    private PhoneNumbersQueryService phoneNumbersQueryService;

    /**
     * Returns null if start() has not run yet; an instance obtained earlier keeps working after a
     * restart because it reads the adapter through the plugin object.
     */
    public ContactsQueryService get_contactsQueryService() {
        return contactsQueryService;
    }

    public PhoneNumbersQueryService get_phoneNumbersQueryService() {
        return phoneNumbersQueryService;
    }

    public static final Logger LOG = LoggerFactory
            .getLogger(ContactsPluginImpl.class);

    /**
     * All setup happens in init(), which needs the context and adapter.
     */
    public ContactsPluginImpl() {

    }

    @Override
    public void init(Context context, DenaliDBAdapter dbAdapter) {
        LOG.debug("init()");
        this.context = context;

        // Default configuration parameters
        configValues.put("computeIntervalMS", 24 * 60 * 60 * 1000);
        // The interval above works out to 86,400,000 ms, one day; a run time of 0 is passed as-is
        // to the task's _taskRunTimeParam by start().
        configValues.put("computeRunTime", 0);
        // 2 * 60 * 1000 = 120,000 ms, a two-minute retry delay.
        configValues.put("computeRetryIntervalMS", 2 * 60 * 1000);
        // 30 * 24 * 60 * 60 = 2,592,000 seconds, a 30-day window; all these products fit in an
        // int.
        configValues.put("dataLoggerWindowSeconds", 30 * 24 * 60 * 60);
        this.dbAdapter = dbAdapter;
        // Stored under pluginName so that the query services' timestamp lookups use the same key.
        dbAdapter.recordComponentVersion(pluginName, "1.0.0a1");

        // Initialize worker task
        task = new ContactsComputeTask(this);
        // The task shares this plugin's adapter rather than opening its own.
        task.dbAdapter = this.dbAdapter;
    }

    @Override
    public void start() {
        LOG.debug("start()");

        // Values come from configValues at each start, so settings changed by setConfig take
        // effect only through this copy.
        task._taskRunIntervalMS = configValues.getAsInteger("computeIntervalMS");
        task._taskRunTimeParam = configValues.getAsInteger("computeRunTime");
        task._taskRetryDelayMS = configValues
                .getAsInteger("computeRetryIntervalMS");
        task.dataLoggerWindowSeconds = configValues.getAsInteger("dataLoggerWindowSeconds");
        // The task is started before the services exist, so a service obtained from a previous
        // start stays usable meanwhile.
        task.Start();

        // New service objects on every start; the getters return these from now on.
        contactsQueryService = new ContactsQueryService();
        phoneNumbersQueryService = new PhoneNumbersQueryService();
    }

    @Override
    public void stop() {
        LOG.debug("stop()");
        // Only the task is stopped; the query services stay in place and can still be queried.
        task.Stop();
    }

    @Override
    public void setConfig(String[][] denaliPluginConfigurationEntry) {
        LOG.debug("setConfig()");
        // Store configuration parameters
        final int len = denaliPluginConfigurationEntry.length;
        // Each row must hold at least a key at index 0 and a value at index 1; a later row with
        // the same key overwrites an earlier one, and an empty array changes nothing but still
        // restarts a running task.
        for (int i = 0; i < len; i++) {
            configValues.put(
                    denaliPluginConfigurationEntry[i][0].trim(),
                    denaliPluginConfigurationEntry[i][1].trim());
        }

        // Restart if running; start() copies the new values into the task.
        if (task.isRunning()) {
            LOG.debug("Restarting plugin ...");
            // Stop before start, so the task is restarted with the values just copied in by
            // start().
            task.Stop();
            start();
        }
    }

    @Override
    public long process() {
        // The return value comes straight from the task; this plugin does not interpret it.
        return task.ProcessTask();
    }

    // Internal code for Contacts service
    // Contacts Service Interface Implementation
    public class ContactsQueryService implements ContactsQueryInterface {

        /**
         * Set to the enclosing plugin so the queries reach its dbAdapter and pluginName.
         */
        private ContactsPluginImpl outer;

        public ContactsQueryService() {
            outer = ContactsPluginImpl.this;
        }

        /**
         * Counts calls per contactId: the type mask keeps call bits, the builder groups by
         * contactId and orders by the count, and rows are copied in cursor order so results[0] is
         * the most frequent contact.
         */
        @Override
        public ContactsQueryResult GetTopContactsByNumberOfCalls(
                int interactionType, DenaliLocation poi,
                DenaliTimeWindow timeWindow, int resultCount) {
            LOG.debug("GetTopContactsByNumberOfCalls()");

            ContactsQueryResult result = new ContactsQueryResult();

            // A timestamp of -1 from the adapter gives confidence 0, any other value confidence 1.
            result.nTimeStamp = outer.dbAdapter
                    .getComponentTimestamp(outer.pluginName);
            result.nConfidence = (result.nTimeStamp == -1) ? 0 : 1;
            // Overwritten with 0 when the query runs, 3 when no query string exists, or 4 on an
            // SQLite error.
            result.nStatus = 1;

            // No results until the query completes
            result.setResultCount(0);

            String query = null;

            // Keep only call interaction types
            int types = interactionType & 7;

            // Only bits 1, 2 and 4 survive the mask: 0x1F becomes 7, while 0x08 becomes 0, so no
            // query is built and status 3 is returned.
            if (types != 0) {
                query = ContactsQueryBuilder.buildQuery(outer.dbAdapter,
                        "contactId", types, poi, timeWindow, resultCount);
            }

            if (query != null) {
                LOG.debug("Running query: " + query);

                try {
                    // Null selection args, because the builder writes every value directly into
                    // the SQL text.
                    final Cursor cursor = outer.dbAdapter._database.rawQuery(query, null);

                    // Status 0 is set as soon as the query runs, so an empty cursor gives status 0
                    // with zero results.
                    result.nStatus = 0;

                    if (cursor.moveToFirst()) {
                        // With resultCount -1 every row is kept; otherwise the count is capped,
                        // e.g. 12 rows and resultCount 5 give 5, and resultCount 0 gives 0 rows
                        // even though the builder then adds no LIMIT.
                        int rowCount = cursor.getCount();
                        if (resultCount != -1) {
                            rowCount = Math.min(rowCount, resultCount);
                        }
                        int row = 0;
                        // The loop below writes results[0] through results[rowCount - 1], so it
                        // relies on setResultCount having prepared that many entries.
                        result.setResultCount(rowCount);
                        while (row < rowCount) {
                            // Column indexes follow ContactsQueryBuilder.columns: 0 contactId, 1
                            // lookupKey, 2 number, 3 COUNT(*).
                            result.results[row].nContactId = cursor.getLong(0);
                            result.results[row].lookupKey = new String(
                                    cursor.getString(1));
                            result.results[row].phoneNumber = new String(
                                    cursor.getString(2));
                            result.results[row].nNumInteractions = cursor
                                    .getInt(3);
                            row++;
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (SQLiteException e) {
                    // Results stay at the count of 0 set above, because rawQuery raises before
                    // setResultCount is reached.
                    result.nStatus = 4;
                    LOG.error("Error in ContactsPhoneNumber query", e);
                }
            } else {
                // Reached when the masked types are 0 or when the builder returned null because
                // the POI has no cluster id.
                result.nStatus = 3;
                LOG.error("Query string could not be built.");
            }

            return result;
        }

        /**
         * Same flow as the call query, but mask 0x18 keeps only bits 8 and 16: 0x1F becomes 0x18,
         * while 0x07 becomes 0 and yields status 3.
         */
        @Override
        public ContactsQueryResult GetTopContactsByNumberOfMessages(
                int interactionType, DenaliLocation poi,
                DenaliTimeWindow timeWindow, int resultCount) {
            LOG.debug("GetTopContactsByNumberOfMessages()");

            ContactsQueryResult result = new ContactsQueryResult();

            result.nTimeStamp = outer.dbAdapter
                    .getComponentTimestamp(outer.pluginName);
            result.nConfidence = (result.nTimeStamp == -1) ? 0 : 1;
            result.nStatus = 1;

            // No results until the query completes
            result.setResultCount(0);

            String query = null;

            // Keep only message interaction types
            int types = interactionType & 0x18;

            if (types != 0) {
                query = ContactsQueryBuilder.buildQuery(outer.dbAdapter,
                        "contactId", types, poi, timeWindow, resultCount);
            }

            if (query != null) {
                LOG.debug("Running query: " + query);

                try {
                    final Cursor cursor = outer.dbAdapter._database.rawQuery(query, null);

                    result.nStatus = 0;

                    if (cursor.moveToFirst()) {
                        int rowCount = cursor.getCount();
                        if (resultCount != -1) {
                            rowCount = Math.min(rowCount, resultCount);
                        }
                        int row = 0;
                        result.setResultCount(rowCount);
                        while (row < rowCount) {
                            result.results[row].nContactId = cursor.getLong(0);
                            result.results[row].lookupKey = new String(
                                    cursor.getString(1));
                            result.results[row].phoneNumber = new String(
                                    cursor.getString(2));
                            result.results[row].nNumInteractions = cursor
                                    .getInt(3);
                            row++;
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (SQLiteException e) {
                    result.nStatus = 4;
                    LOG.error("Error in ContactsPhoneNumber query", e);
                }
            } else {
                result.nStatus = 3;
                LOG.error("Query string could not be built.");
            }

            return result;
        }

        /**
         * Passes 0 as the type set, so the builder adds no type clause and every interaction type
         * is counted; the query is null only when the POI is not found.
         */
        @Override
        public ContactsQueryResult GetTopContactsByNumberOfInteractions(
                DenaliLocation poi, DenaliTimeWindow timeWindow, int resultCount) {
            LOG.debug("GetTopContactsByNumberOfInteractions()");

            ContactsQueryResult result = new ContactsQueryResult();

            result.nTimeStamp = outer.dbAdapter
                    .getComponentTimestamp(outer.pluginName);
            result.nConfidence = (result.nTimeStamp == -1) ? 0 : 1;
            result.nStatus = 1;

            // No results until the query completes
            result.setResultCount(0);

            String query = null;

            // No type filter
            query = ContactsQueryBuilder.buildQuery(outer.dbAdapter,
                    "contactId", 0,
                    poi, timeWindow, resultCount);

            if (query != null) {
                LOG.debug("Running query: " + query);

                try {
                    final Cursor cursor = outer.dbAdapter._database.rawQuery(query, null);

                    result.nStatus = 0;

                    if (cursor.moveToFirst()) {
                        int rowCount = cursor.getCount();
                        if (resultCount != -1) {
                            rowCount = Math.min(rowCount, resultCount);
                        }
                        int row = 0;
                        result.setResultCount(rowCount);
                        while (row < rowCount) {
                            result.results[row].nContactId = cursor.getLong(0);
                            result.results[row].lookupKey = new String(
                                    cursor.getString(1));
                            result.results[row].phoneNumber = new String(
                                    cursor.getString(2));
                            result.results[row].nNumInteractions = cursor
                                    .getInt(3);
                            row++;
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (SQLiteException e) {
                    result.nStatus = 4;
                    LOG.error("Error in ContactsPhoneNumber query", e);
                }
            } else {
                result.nStatus = 3;
                LOG.error("Query string could not be built.");
            }

            return result;
        }

    }

    // Internal code for PhoneNumbers service
    public class PhoneNumbersQueryService implements PhoneNumbersQueryInterface {

        /**
         * Set to the enclosing plugin for the same access to dbAdapter and pluginName.
         */
        private ContactsPluginImpl outer;

        public PhoneNumbersQueryService() {
            outer = ContactsPluginImpl.this;
        }

        /**
         * Like the contact call query but grouped by number, so each row is one distinct number;
         * contactId and lookupKey in that row are bare columns, which SQLite takes from one row of
         * the group.
         */
        @Override
        public ContactsQueryResult GetTopPhoneNumbersByNumberOfCalls(
                int interactionType, DenaliLocation poi,
                DenaliTimeWindow timeWindow, int resultCount) {
            LOG.debug("GetTopPhoneNumbersByNumberOfCalls()");

            ContactsQueryResult result = new ContactsQueryResult();

            result.nTimeStamp = outer.dbAdapter
                    .getComponentTimestamp(outer.pluginName);
            result.nConfidence = (result.nTimeStamp == -1) ? 0 : 1;
            result.nStatus = 1;

            // No results until the query completes
            result.setResultCount(0);

            String query = null;

            // Keep only call interaction types
            int types = interactionType & 7;

            if (types != 0) {
                query = ContactsQueryBuilder.buildQuery(outer.dbAdapter,
                        "number", types, poi, timeWindow, resultCount);
            }

            if (query != null) {
                LOG.debug("Running query: " + query);

                try {
                    final Cursor cursor = outer.dbAdapter._database.rawQuery(query, null);

                    result.nStatus = 0;

                    if (cursor.moveToFirst()) {
                        int rowCount = cursor.getCount();
                        if (resultCount != -1) {
                            rowCount = Math.min(rowCount, resultCount);
                        }
                        int row = 0;
                        result.setResultCount(rowCount);
                        while (row < rowCount) {
                            result.results[row].nContactId = cursor.getLong(0);
                            result.results[row].lookupKey = new String(
                                    cursor.getString(1));
                            result.results[row].phoneNumber = new String(
                                    cursor.getString(2));
                            result.results[row].nNumInteractions = cursor
                                    .getInt(3);
                            row++;
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (SQLiteException e) {
                    result.nStatus = 4;
                    LOG.error("Error in ContactsPhoneNumber query", e);
                }
            } else {
                result.nStatus = 3;
                LOG.error("Query string could not be built.");
            }

            return result;
        }

        /**
         * Message counterpart of the call query above, grouped by number and masked with 0x18
         * (bits 8 and 16).
         */
        @Override
        public ContactsQueryResult GetTopPhoneNumbersByNumberOfMessages(
                int interactionType, DenaliLocation poi,
                DenaliTimeWindow timeWindow, int resultCount) {
            LOG.debug("GetTopPhoneNumbersByNumberOfMessages()");

            ContactsQueryResult result = new ContactsQueryResult();

            result.nTimeStamp = outer.dbAdapter
                    .getComponentTimestamp(outer.pluginName);
            result.nConfidence = (result.nTimeStamp == -1) ? 0 : 1;
            result.nStatus = 1;

            // No results until the query completes
            result.setResultCount(0);

            String query = null;

            // Keep only message interaction types
            int types = interactionType & 0x18;

            if (types != 0) {
                query = ContactsQueryBuilder.buildQuery(outer.dbAdapter,
                        "number", types, poi, timeWindow, resultCount);
            }

            if (query != null) {
                LOG.debug("Running query: " + query);

                try {
                    final Cursor cursor = outer.dbAdapter._database.rawQuery(query, null);

                    result.nStatus = 0;

                    if (cursor.moveToFirst()) {
                        int rowCount = cursor.getCount();
                        if (resultCount != -1) {
                            rowCount = Math.min(rowCount, resultCount);
                        }
                        int row = 0;
                        result.setResultCount(rowCount);
                        while (row < rowCount) {
                            result.results[row].nContactId = cursor.getLong(0);
                            result.results[row].lookupKey = new String(
                                    cursor.getString(1));
                            result.results[row].phoneNumber = new String(
                                    cursor.getString(2));
                            result.results[row].nNumInteractions = cursor
                                    .getInt(3);
                            row++;
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (SQLiteException e) {
                    result.nStatus = 4;
                    LOG.error("Error in phone number query", e);
                }
            } else {
                result.nStatus = 3;
                LOG.error("Query string could not be built.");
            }

            return result;
        }

        /**
         * Counts every interaction type per number; with no type mask, a null query can only come
         * from an unknown POI.
         */
        @Override
        public ContactsQueryResult GetTopPhoneNumbersByNumberOfInteractions(
                DenaliLocation poi, DenaliTimeWindow timeWindow, int resultCount) {
            LOG.debug("GetTopPhoneNumbersByNumberOfInteractions()");

            ContactsQueryResult result = new ContactsQueryResult();

            result.nTimeStamp = outer.dbAdapter
                    .getComponentTimestamp(outer.pluginName);
            result.nConfidence = (result.nTimeStamp == -1) ? 0 : 1;
            result.nStatus = 1;

            // No results until the query completes
            result.setResultCount(0);

            String query = null;

            // No type filter
            query = ContactsQueryBuilder.buildQuery(outer.dbAdapter,
                    "number",
                    0, poi, timeWindow,
                    resultCount);

            if (query != null) {
                LOG.debug("Running query: " + query);

                try {
                    final Cursor cursor = outer.dbAdapter._database.rawQuery(query, null);

                    result.nStatus = 0;

                    if (cursor.moveToFirst()) {
                        int rowCount = cursor.getCount();
                        if (resultCount != -1) {
                            rowCount = Math.min(rowCount, resultCount);
                        }
                        int row = 0;
                        result.setResultCount(rowCount);
                        while (row < rowCount) {
                            result.results[row].nContactId = cursor.getLong(0);
                            result.results[row].lookupKey = new String(
                                    cursor.getString(1));
                            result.results[row].phoneNumber = new String(
                                    cursor.getString(2));
                            result.results[row].nNumInteractions = cursor
                                    .getInt(3);
                            row++;
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (SQLiteException e) {
                    result.nStatus = 4;
                    LOG.error("Error in ContactsPhoneNumber Query", e);
                }
            } else {
                result.nStatus = 3;
                LOG.error("Query string could not be built.");
            }

            return result;
        }

    }

    /**
     * Builds the grouped count query shared by all six service methods; it returns null when the
     * POI cannot be mapped to a cluster id.
     */
    private static final class ContactsQueryBuilder {

        /**
         * Column order is fixed because callers read by index and the ORDER BY "4 DESC" refers to
         * the fourth column, COUNT(*).
         */
        private static String[] columns = { "contactId", "lookupKey", "number",
                "COUNT(*)" // Number of interactions
        };

        /**
         * groupBy names both the GROUP BY column and the column that must be greater than 0;
         * resultCount sets LIMIT only when positive.
         */
        public static String buildQuery(DenaliDBAdapter dbAdapter,
                String groupBy, int interactionTypes, DenaliLocation poi,
                DenaliTimeWindow timeWindow, int resultCount)
                throws IllegalArgumentException {
            // Build contacts query

            // Get POI cluster id
            int poiClusterID = -1;
            // The AnyPOI constant skips the location filter entirely, leaving poiClusterID at -1.
            if (poi.equals(DenaliContextEngineServiceConstants.AnyPOI) == false) {
                poiClusterID = CommonUtils.POIToClusterId(dbAdapter, poi);
                // A negative cluster id means the POI is unknown; the null return makes the caller
                // report status 3.
                if (poiClusterID < 0) {
                    LOG.warn("POI not found!");
                    return null;
                }
            }

            // Build query string
            StringBuffer tableNames = new StringBuffer("ContactsInteractionsTable");
            // The durations table is joined only when a POI is given; the WHERE terms below tie
            // the two tables, and COUNT(*) counts each interaction once per matching vd row.
            if (poiClusterID >= 0) {
                tableNames.append(",VUInferenceEngineDurations vd");
            }

            // E.g. groupBy "contactId" gives "(contactId>0)", dropping rows whose contactId is 0
            // or negative.
            StringBuffer whereClause = new StringBuffer("(" + groupBy + ">0)");

            // Add interaction types
            if (interactionTypes > 0) {
                // The leading 0 lets each selected type append " OR type=N"; types 5 give " AND (0
                // OR type=1 OR type=4)" and 0x18 gives " AND (0 OR type=8 OR type=16)".
                whereClause.append(" AND (0");

                if (0 != (interactionTypes & 1)) {
                    whereClause.append(" OR type=1");
                }

                if (0 != (interactionTypes & 2)) {
                    whereClause.append(" OR type=2");
                }

                if (0 != (interactionTypes & 4)) {
                    whereClause.append(" OR type=4");
                }

                if (0 != (interactionTypes & 8)) {
                    whereClause.append(" OR type=8");
                }

                if (0 != (interactionTypes & 0x10)) {
                    whereClause.append(" OR type=16");
                }
                whereClause.append(")");
            }

            // Add poi
            if (poiClusterID >= 0) {
                // Keeps interactions whose timestamp falls inside a duration interval recorded for
                // the chosen cluster.
                whereClause.append(" AND (timestamp>=vd.startTime");
                whereClause.append(" AND timestamp<=vd.endTime");
                whereClause.append(" AND vd.clusterId=" + poiClusterID);
                whereClause.append(")");
            }

            // Add time window
            if (timeWindow.equals(DenaliContextEngineServiceConstants.AnyTimeWindow) == false) {
                // Filled by CommonUtils from the time window, then turned into a range test on the
                // normalizedTime column.
                long[] ranges = new long[2];
                CommonUtils.DenaliTimeWindowToSeconds(timeWindow, ranges);
                whereClause
                        .append(" AND ("
                                + CommonUtils.GetQueryStringDBIsInRange(
                                        "normalizedTime", ranges) + ")");
            }

            String limit = null;
            // Zero or negative resultCount leaves limit null, so the SQL has no LIMIT clause.
            if (resultCount > 0) {
                limit = Integer.toString(resultCount);
            }

            // Produces, for example, "SELECT contactId, lookupKey, number, COUNT(*) FROM
            // ContactsInteractionsTable WHERE (contactId>0) GROUP BY contactId ORDER BY 4 DESC
            // LIMIT 5", without DISTINCT or HAVING.
            return SQLiteQueryBuilder.buildQueryString(false,
                    tableNames.toString(), columns, whereClause.toString(),
                    groupBy, null, "4 DESC", limit);
        }

    }

}
