/*
 * Contract for ranking points of interest in a time window, looking up the details of one place,
 * and deleting the stored place data.
 */
package com.qualcomm.denali.cxsinterface;

public interface PointsOfInterestQueryInterface {
    /**
     * @param initiatorId       contact id met at the place, or 0 for any
     * @param poiChargeCriteria 1 places where the device charged, 2 where it did not, 3 any
     */
    PointsOfInterestQueryResult GetTopPointsOfInterest(DenaliTimeWindow window, int initiatorId,
            int poiChargeCriteria, int nMaxPointsOfInterest);

    PointOfInterestInfo GetPointOfInterestDetails(DenaliLocation location);

    void deleteData();
}
