/*
 * Result of a point-of-interest ranking; each record gives an id, a centroid, two corners and a
 * point count.
 */
package com.qualcomm.denali.cxsinterface;

public class PointsOfInterestQueryResult {

    public static class PointsOfInterestQueryResultRecord {
        public int id;
        public DenaliLocation Centroid;
        public DenaliLocation topLeft;
        public DenaliLocation bottomRight;
        public int numPoints;
    }

    public int nConfidence;
    public int nStatus;
    public int nTimeStamp;
    public PointsOfInterestQueryResultRecord[] results;

    /** Allocates room for n records; the query creates the records. */
    public void setResultCount(int n) {
        // Unlike the other results, the slots start null until the query creates each record.
        results = new PointsOfInterestQueryResultRecord[n];
    }
}
