/*
 * Checks that points of interest learnt by the context engine are uploaded to the server, kept in
 * PoiStore and removed when the user is deleted. The test registers a user, starts the engine
 * service and waits for its POI plugin. It then writes one cluster row straight into the engine
 * database, for PoiSyncManager to read and upload.
 */
package com.zalsavo.faar.service.poi;

import static org.junit.Assert.*;

import android.content.Context;

import backend.BackendRule;
import com.qlabs.beacon.BeaconProcessor;
import com.qualcomm.denali.contextEngineService.DBUtil;
import com.qualcomm.denali.contextEngineService.DenaliContextEngineConstants;
import com.qualcomm.denali.contextEngineService.DenaliContextEngineService;
import com.qualcomm.denali.contextEngineService.DenaliDBAdapter;
import com.zalsavo.faar.service.place.PlacesTest;
import com.zalsavo.faar.service.user.ServerUser;
import com.zalsavo.faar.service.util.Placeholder;
import com.zalsavo.gojira.denali.DenaliConnection;
import com.zalsavo.gojira.engine.source.denali.DenaliAdapter;


import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoiSyncTest {
    @Rule public BackendRule backend = new BackendRule();
    private final Context app = RuntimeEnvironment.getApplication();
    private DenaliContextEngineService engine;

    @After
    public void stopEngine() throws Exception {
        // Unbinds the engine service after each test, so the next test starts with a new
        // connection.
        new DenaliConnection(app).unbind();
    }

    @Test
    public void uploadsThePointsOfInterestTheContextEngineLearntAndForgetsThemWithTheUser() throws Exception {
        ServerUser user = new ServerUser();
        ServerUser.await(user.service::register);
        DenaliConnection denali = new DenaliConnection(app);
        denali.startService(app);
        engine = denali.getService();
        // The POI plugin appears only after the service has started, so the test polls for it.
        PlacesTest.waitFor(() -> engine.getPlugin(DenaliAdapter.POINTS_OF_INTEREST) != null);
        DenaliDBAdapter db = new DenaliDBAdapter(app, name -> { }).open();
        // Creates the clusters table with the engine's own schema before the row is inserted.
        DBUtil.create(db._database, "VUInferenceEngineClusters",
                DenaliContextEngineConstants.VU_INFERENCE_ENGINE_CLUSTERS_TABLE_SCHEMA);
        // One cluster row; its first value comes back as id 7 and its fourth as 12 visits in the
        // upload.
        db._database.execSQL("INSERT INTO VUInferenceEngineClusters VALUES (?,?,?,?,?,?,?,?,?)",
                new Object[] {7, 52.0, 5.0, 12, 52.1, 4.9, 51.9, 5.1, 0});

        PoiStore store = new PoiStore(app);
        PoiSyncManager sync = new PoiSyncManager(new BeaconProcessor(denali), store, user.restCall, user.urls, null,
                new Placeholder(), denali);
        // Registered so that unregistering the user also clears the synced points.
        user.service.addUserListener(sync.getUserListener());
        // Code 0 marks a successful upload.
        assertEquals(0, ServerUser.await(sync::uploadPpois).code);
        JsonNode sent = backend.server().getReceived(user.service.getUser().getId(), "ppoi").get(0);
        assertEquals(7, sent.get(0).path("id").asInt());
        assertEquals(12, sent.get(0).path("visits").asInt());
        assertEquals(52.0, store.getPoints().get(0).getLatitude(), 1e-4);

        // Unregistering empties both the local store and the engine's private points of interest.
        assertEquals(0, ServerUser.<Void>await(user.service::unregister).code);
        assertTrue(store.getPoints().isEmpty());
        assertEquals(0, new BeaconProcessor(denali).getPrivatePointsOfInterest().size());
        db.close();
    }
}
