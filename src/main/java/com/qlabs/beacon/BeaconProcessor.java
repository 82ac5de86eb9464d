package com.qlabs.beacon;

import com.qualcomm.denali.contextEngineService.DenaliContextEnginePlugin;
import com.qualcomm.denali.cxsinterface.PointsOfInterestQueryInterface;
import com.qualcomm.denali.cxsinterface.PointsOfInterestQueryResult;
import com.zalsavo.gojira.denali.DenaliConnection;
import com.zalsavo.gojira.engine.source.denali.DenaliAdapter;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;

import java.util.ArrayList;
import java.util.List;

import static com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants.AnyTimeWindow;

/**
 * Reads the private points of interest, the places the context engine learnt from the device's
 * fixes, most visited first.
 */
public class BeaconProcessor {
    // GetTopPointsOfInterest: initiator 0 = any, charge criteria 3 = any place, -1 = no limit
    private static final int ANY_INITIATOR = 0;
    private static final int ANY_PLACE = 3;
    private static final int NO_LIMIT = -1;

    private final DenaliConnection denaliConnection;

    public BeaconProcessor(DenaliConnection denaliConnection) {
        this.denaliConnection = denaliConnection;
    }

    /**
     * Empty when the points-of-interest plugin is not running.
     */
    public List<PrivatePointOfInterest> getPrivatePointsOfInterest() throws InterruptedException {
        List<PrivatePointOfInterest> points = new ArrayList<PrivatePointOfInterest>();
        DenaliContextEnginePlugin plugin = denaliConnection.getService().getPlugin(DenaliAdapter.POINTS_OF_INTEREST);
        if (plugin instanceof PointsOfInterestQueryInterface) {
            PointsOfInterestQueryResult result = ((PointsOfInterestQueryInterface) plugin)
                    .GetTopPointsOfInterest(AnyTimeWindow, ANY_INITIATOR, ANY_PLACE, NO_LIMIT);
            for (PointsOfInterestQueryResult.PointsOfInterestQueryResultRecord record : result.results) {
                PrivatePointOfInterest point = new PrivatePointOfInterest();
                point.setId((long) record.id);
                point.setLatitude(record.Centroid.dLatitude);
                point.setLongitude(record.Centroid.dLongitude);
                point.setVisits(record.numPoints);
                points.add(point);
            }
        }
        return points;
    }
}
