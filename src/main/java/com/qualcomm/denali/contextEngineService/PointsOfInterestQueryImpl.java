/*
 * Answers point-of-interest queries by reading the cluster table VUInferenceEngineClusters and the
 * visit table VUInferenceEngineDurations through the shared DenaliDBAdapter database. init must
 * run first, since it stores the adapter that every query reads from and records this plugin's
 * version. GetTopPointsOfInterest builds a grouped SQL join whose tables and filters depend on the
 * initiator, time window and charge criteria. The other two queries look up one cluster by its
 * bounds and list the visits of one cluster. setConfig only reads the RunTests key, which makes
 * start run three sample queries.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants;
import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;
import com.qualcomm.denali.cxsinterface.PointOfInterestInfo;
import com.qualcomm.denali.cxsinterface.PointsOfInterestQueryInterface;
import com.qualcomm.denali.cxsinterface.PointsOfInterestQueryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointsOfInterestQueryImpl implements DenaliContextEnginePlugin,
		PointsOfInterestQueryInterface {

	/**
	 * Set only by setConfig from the RunTests key; when true, start runs the sample queries.
	 */
	private boolean runTests;

	private DenaliDBAdapter dbAdapter;

	public final static Logger LOG = LoggerFactory
			.getLogger(PointsOfInterestQueryImpl.class);

	public PointsOfInterestQueryImpl() {
		runTests = false;
	}

	@Override
	public void init(Context context, DenaliDBAdapter db) {

		// Kept for the query methods, which read its _database directly; it is null until init
		// runs.
		dbAdapter = db;

		// Record plugin version
		db.recordComponentVersion(this.getClass().toString(), "1.0.0a1");

	}

	@Override
	public void start() {
		if (runTests) {
			// The three sample queries ask for the top 3 clusters in any time window with any
			// charge state, then the same with initiator 2, then with initiator 0 and charge
			// criteria 1.
			GetTopPointsOfInterest(
					DenaliContextEngineServiceConstants.AnyTimeWindow, 0, 3, -1);
			GetTopPointsOfInterest(
					DenaliContextEngineServiceConstants.AnyTimeWindow, 2, 3, -1);
			GetTopPointsOfInterest(
					DenaliContextEngineServiceConstants.AnyTimeWindow, 0, 1, -1);
		}
	}

	@Override
	public void stop() {

	}

	@Override
	public void setConfig(String[][] configuration) {

		for (String[] keyValuePair : configuration) {
			String key = keyValuePair[0].trim();
			String value = keyValuePair[1].trim();
			if (key.equals("RunTests")) {
				// Any nonzero integer turns the tests on; a value that is not an integer throws
				// NumberFormatException.
				runTests = (Integer.valueOf(value) != 0);
			}
		}
	}

	@Override
	public long process() {
		// -1 is returned as this plugin's next-run value; it has no periodic work of its own.
		return -1;

	}

	@Override
	public void deleteData() {
		SQLiteDatabase db = dbAdapter._database;
		// Both VU tables are handed to DBUtil.recreate with their schema constants, so clusters
		// and their visits are cleared together.
		DBUtil.recreate(db, "VUInferenceEngineDurations",
				DenaliContextEngineConstants.VU_INFERENCE_ENGINE_DURATIONS_TABLE_SCHEMA);
		DBUtil.recreate(db, "VUInferenceEngineClusters",
				DenaliContextEngineConstants.VU_INFERENCE_ENGINE_CLUSTERS_TABLE_SCHEMA);
		LOG.debug("Deleted clusters");
	}

	public PointOfInterestInfo.PointOfInterestVisit[] getPointOfInterestVisits(int clusterId) {

		PointOfInterestInfo.PointOfInterestVisit[] pointOfInterestVisits = null;
		Cursor cursor = null;

		try {

			// clusterId is an int formatted with %d, so the clause is a plain number comparison
			// such as clusterId=7.
			String whereClause = String.format("%s=%d", "clusterId", clusterId);

			// Open the VU DB and get the visits
			cursor = dbAdapter._database.query(
					"VUInferenceEngineDurations", null,
					whereClause, null, null, null, null);

			// If the cluster has no visits the method returns null rather than an empty array; it
			// also returns null on a SQLite error.
			if (cursor.moveToFirst()) {

				// Get the field mappings
				int id = cursor.getColumnIndex("clusterId");
				int startTime = cursor.getColumnIndex("startTime");
				int startTimeOffset = cursor.getColumnIndex("startTimeOffset");
				int startTimeOfWeek = cursor.getColumnIndex("startTimeTOW");

				int endTime = cursor.getColumnIndex("endTime");
				int endTimeOffset = cursor.getColumnIndex("endTimeOffset");
				int endTimeOfWeek = cursor.getColumnIndex("endTimeTOW");

				// The array is sized from the row count, so the loop fills exactly one slot per
				// row.
				int count = cursor.getCount();

				pointOfInterestVisits = new PointOfInterestInfo.PointOfInterestVisit[count];

				int index = 0;
				do {
					PointOfInterestInfo.PointOfInterestVisit visit = new PointOfInterestInfo.PointOfInterestVisit();
					visit.id = cursor.getInt(id);

					visit.startTime = cursor.getInt(startTime);
					visit.startTimeOffset = cursor.getInt(startTimeOffset);
					visit.startTimeOfWeek = cursor.getInt(startTimeOfWeek);

					visit.endTime = cursor.getInt(endTime);
					visit.endTimeOffset = cursor.getInt(endTimeOffset);
					visit.endTimeOfWeek = cursor.getInt(endTimeOfWeek);

					pointOfInterestVisits[index] = visit;

					index++;

				} while (cursor.moveToNext());

			}
		} catch (SQLiteException e) {
			LOG.error("Error Getting POI Visits", e);
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		return pointOfInterestVisits;
	}

	@Override
	public PointOfInterestInfo GetPointOfInterestDetails(DenaliLocation location) {

		double longitude = location.dLongitude;
		double latitude = location.dLatitude;

		// This default result is returned when no cluster contains the location or the query
		// fails.
		PointOfInterestInfo pointOfInterest = new PointOfInterestInfo(2);
		Cursor cursor = null;
		try {

			// With the null locale the doubles format with a dot separator, giving for example
			// right>=-122.4 AND left<=-122.4 AND top>=37.7 AND bottom<=37.7, a box test around the
			// point.
			String whereClause = null;

			// Select the clusters whose bounds contain the point
			whereClause = String.format(
					null,
					"%s>=%f AND %s<=%f AND %s>=%f AND %s<=%f",
					new Object[] { "right", longitude, "left", longitude, "top",
							latitude, "bottom", latitude });

			// Open the VU DB and get the clusters from bounds
			cursor = dbAdapter._database.query(
					"VUInferenceEngineClusters", null,
					whereClause, null, null, null, null);

			// Only the first matching cluster is used if the boxes overlap.
			if (cursor.moveToFirst()) {

				// Get the field mappings
				int bottom = cursor.getColumnIndex("bottom");
				int locationLat = cursor.getColumnIndex("lat");
				int left = cursor.getColumnIndex("left");
				int locationLong = cursor.getColumnIndex("long");
				int n = cursor.getColumnIndex("N");
				int right = cursor.getColumnIndex("right");
				int top = cursor.getColumnIndex("top");

				DenaliLocation cluster = new DenaliLocation(
						cursor.getFloat(locationLat),
						cursor.getFloat(locationLong));

				PointOfInterestInfo.DenaliBounds bounds = new PointOfInterestInfo.DenaliBounds(cursor.getFloat(top),
						cursor.getFloat(left), cursor.getFloat(bottom),
						cursor.getFloat(right));

				pointOfInterest = new PointOfInterestInfo(
						cursor.getInt(n), cluster, bounds);

			}
		} catch (SQLiteException e) {

			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		// Return
		return pointOfInterest;
	}

	@Override
	public PointsOfInterestQueryResult GetTopPointsOfInterest(
			DenaliTimeWindow window, int initiatorId,
			final int poiChargeCriteria, int nMaxPointsOfInterest) {

		// Create the result object
		PointsOfInterestQueryResult result = new PointsOfInterestQueryResult();
		result.nConfidence = 1;
		result.nStatus = 0;
		// getComponentTimestamp returns -1 when the VUInferenceEngine component has not been
		// registered.
		result.nTimeStamp = dbAdapter
				.getComponentTimestamp("VUInferenceEngine");
		result.setResultCount(0);

		// Nothing to do
		if (0 == nMaxPointsOfInterest) {
			// A limit of zero skips the query; a negative limit means no LIMIT clause.
			return result;
		}

		final StringBuffer tables = new StringBuffer(
				"VUInferenceEngineClusters vc");

		// initiatorId 0 means any initiator, poiChargeCriteria 3 means any charging state
		if (initiatorId != 0
				|| !window
						.equals(DenaliContextEngineServiceConstants.AnyTimeWindow)
				|| poiChargeCriteria != 3) {
			// The visit table is joined whenever any filter is active, because all the filters act
			// on visits; the contacts table is joined only for a nonzero initiator.
			tables.append(",VUInferenceEngineDurations vd");
			if (initiatorId != 0)
				tables.append(",ContactsInteractionsTable ci");
		}

		final StringBuffer whereCriteria = new StringBuffer("");
		if (initiatorId != 0
				|| !window
						.equals(DenaliContextEngineServiceConstants.AnyTimeWindow)
				|| poiChargeCriteria != 3) {
			whereCriteria.append("vd.clusterId=vc.clusterId");
			if (initiatorId != 0) {
				// Example: initiatorId 5 with any window and criteria 3 gives
				// vd.clusterId=vc.clusterId AND (range test AND ci.contactId=5), keeping visits
				// during which that contact's interaction timestamp falls.
				whereCriteria.append(" AND ("
						+ CommonUtils.GetQueryStringRangeIsInDB(new String[] {
								"vd.startTime", "vd.endTime" },
								"ci.timestamp"));
				whereCriteria.append(" AND ci.contactId=" + initiatorId);
				whereCriteria.append(")");
			}
			if (!window
					.equals(DenaliContextEngineServiceConstants.AnyTimeWindow)) {
				long[] timeWindowSeconds = new long[2];
				CommonUtils.DenaliTimeWindowToSeconds(window, timeWindowSeconds);
				whereCriteria.append(" AND "
						+ CommonUtils.GetRangeQueryString(new String[] {
								"vd.startTimeTOW", "vd.endTimeTOW" },
								new Long[] { timeWindowSeconds[0],
										timeWindowSeconds[1] }));
			}
			// Criteria 1 keeps clusters with nonzero chargeTime, 2 keeps those with zero
			// chargeTime, and 3 adds no charge condition.
			if (poiChargeCriteria == 1
					|| poiChargeCriteria == 2) {
				whereCriteria.append(" AND (vc.chargeTime");
				if (poiChargeCriteria == 2) {
					whereCriteria.append("=");
				} else if (poiChargeCriteria == 1) {
					whereCriteria.append("!=");
				}
				whereCriteria.append("0)");
			}
		}

		String maxPoints = null;
		if (nMaxPointsOfInterest > 0) {
			maxPoints = Integer.toString(nMaxPointsOfInterest);
		}

		// Rows are grouped by cluster and ordered by the fourth column, vc.N, descending; COUNT(*)
		// counts joined visit rows per cluster but is not read back.
		final String qryCriteria = SQLiteQueryBuilder.buildQueryString(false,
				tables.toString(), new String[] { "vc.clusterId", "vc.lat",
						"vc.long", "vc.N", "vc.top", "vc.left", "vc.bottom",
						"vc.right", "COUNT(*)" }, whereCriteria.toString(),
				"vc.clusterId", null, "4 DESC", maxPoints);

		// Run the query and retrieve the results
		Cursor resultCursor = null;
		try {

			resultCursor = dbAdapter._database.rawQuery(qryCriteria, null);

			// The result count is set before the loop stores one record per row into
			// result.results.
			result.setResultCount(resultCursor.getCount());
			// Load the results
			if (resultCursor.moveToFirst()) {
				// Read the location columns
				final int topColumn = resultCursor.getColumnIndex("top");
				final int leftColumn = resultCursor.getColumnIndex("left");
				final int bottomColumn = resultCursor.getColumnIndex("bottom");
				final int rightColumn = resultCursor.getColumnIndex("right");

				// Load the POIs
				int index = 0;
				do {
					final PointsOfInterestQueryResult.PointsOfInterestQueryResultRecord currentPOI = new PointsOfInterestQueryResult.PointsOfInterestQueryResultRecord();

					currentPOI.id = resultCursor.getInt(0);
					currentPOI.Centroid = new DenaliLocation(resultCursor
							.getFloat(1), resultCursor.getFloat(2));
					currentPOI.numPoints = resultCursor.getInt(3);

					// getColumnIndex returns -1 for an absent column; the corner points are filled
					// only when the top column is found.
					if (topColumn >= 0) {
						currentPOI.topLeft = new DenaliLocation(resultCursor
								.getFloat(topColumn), resultCursor
								.getFloat(leftColumn));
						currentPOI.bottomRight = new DenaliLocation(
								resultCursor.getFloat(bottomColumn),
								resultCursor.getFloat(rightColumn));
					}

					result.results[index] = currentPOI;

					index++;
				} while (resultCursor.moveToNext());
			}
		} catch (SQLiteException e) {
			// A failed query reports status 4 with no rows, like the contacts queries.
			result.nStatus = 4;
			result.setResultCount(0);
			e.printStackTrace();
		} finally {
			if (resultCursor != null) {
				resultCursor.close();
			}
		}

		return result;
	}

}
