/*
 * Details of one point of interest: a status, a centroid, four bounding edges, and a nested visit
 * record type.
 */
package com.qualcomm.denali.cxsinterface;

public class PointOfInterestInfo {

    public static class DenaliBounds {
        public double dTop;
        public double dLeft;
        public double dBottom;
        public double dRight;

        public DenaliBounds(double top, double left, double bottom, double right) {
            dTop = top;
            dLeft = left;
            dBottom = bottom;
            dRight = right;
        }
    }

    public static class PointOfInterestVisit {
        public int id;
        public int startTime;
        public int startTimeOffset;
        public int startTimeOfWeek;
        public int endTime;
        public int endTimeOffset;
        public int endTimeOfWeek;
    }

    /** 0 found; 2 no point of interest at the location. */
    public int nStatus;
    public int N;
    public DenaliLocation centroid;
    public DenaliBounds bounds;

    /**
     * Used for failures: N stays 0 and centroid and bounds stay null, so readers must check
     * nStatus before using them.
     */
    public PointOfInterestInfo(int status) {
        nStatus = status;
    }

    /**
     * The success form: the status is fixed at 0 and the arguments are stored as given.
     */
    public PointOfInterestInfo(int n, DenaliLocation centroid, DenaliBounds bounds) {
        nStatus = 0;
        N = n;
        this.centroid = centroid;
        this.bounds = bounds;
    }
}
