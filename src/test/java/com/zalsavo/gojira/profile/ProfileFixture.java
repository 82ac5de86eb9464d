/*
 * Builds a context engine and profile manager on Robolectric with known inputs: two clustered
 * places in the engine's database, one Bluetooth device announced by broadcast and an AC-plugged
 * battery state. Rules over these facts therefore give predictable interests. The constructor
 * starts the engine, waits for it, writes the data, sends the broadcasts and waits again, and
 * creates the manager last, after every input has been processed. stop() releases the engine
 * binding at the end of each test.
 */
package com.zalsavo.gojira.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.qualcomm.denali.contextEngineService.DenaliContextEngineService;
import com.qualcomm.denali.contextEngineService.DenaliDBAdapter;
import com.qualcomm.denali.contextEngineService.PointsOfInterestQueryImpl;
import com.zalsavo.gojira.core.DeviceInfoProvider;
import com.zalsavo.gojira.denali.DenaliConnection;
import com.zalsavo.gojira.engine.DeviceRegistry;
import com.zalsavo.gojira.engine.source.denali.DenaliAdapter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * The profile parts built as UserContextService.start() builds them, over a running context engine
 * that knows two places (charged at one) and one connected Bluetooth device, on AC power.
 */
public class ProfileFixture {
    /**
     * With this fixture's facts (two places, one Bluetooth device, charging at one place, charging
     * now), commuter and charges_away hold and homebody does not, as ProfileEngineTest expects.
     */
    public static final String RULES = "# test rules\n"
            + "commuter: places >= 2 and bluetooth_devices >= 1\n"
            + "charges_away: charging_places >= 1 and charging = 1\n"
            + "homebody: places < 2\n";

    public final Application app = RuntimeEnvironment.getApplication();
    public final DeviceInfoProvider deviceInfo = new DeviceInfoProvider(app);
    /**
     * The registry and the connection are public so tests can build further ProfileManagers over
     * the same pair.
     */
    public final DeviceRegistry registry = new DeviceRegistry(app, deviceInfo);
    public final DenaliConnection denali = new DenaliConnection(app);
    public final ProfileManager manager;
    private final DenaliContextEngineService engine;

    public ProfileFixture() throws Exception {
        // Robolectric has no ANDROID_ID, the profile's encryption key.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        denali.startService(app);
        engine = denali.getService();
        // Lets the service bind and start before its plugins are used.
        idle();
        ((PointsOfInterestQueryImpl) engine.getPlugin(DenaliAdapter.POINTS_OF_INTEREST)).deleteData();
        DenaliDBAdapter db = new DenaliDBAdapter(app, name -> { }).open();
        // Writes straight into the engine's tables so these two clusters are the two places the
        // rules count.
        db._database.execSQL("INSERT INTO VUInferenceEngineClusters VALUES (1,10.0,20.0,5,10.5,19.5,9.5,20.5,600)");
        db._database.execSQL("INSERT INTO VUInferenceEngineClusters VALUES (2,50.0,8.0,10,50.5,7.5,49.5,8.5,0)");
        db._database.execSQL("INSERT INTO VUInferenceEngineDurations VALUES (1,1000,0,36000,4600,0,39600)");
        BluetoothDevice car = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Announces one device through these broadcasts in this order; the rules then count it as
        // one Bluetooth device.
        for (String action : new String[] {BluetoothDevice.ACTION_FOUND, BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED}) {
            app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                    .putExtra(BluetoothDevice.EXTRA_NAME, "Car").putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        }
        BatteryStatus battery = new BatteryStatus();
        // The receiver is registered before the broadcast is sent, since a plain broadcast reaches
        // only receivers registered at that moment.
        app.registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Lets the broadcasts and the engine's work finish before the manager is built.
        idle();
        manager = new ProfileManager(app, registry, denali);
        manager.setBatteryStatus(battery);
    }

    /**
     * Drains the main looper, then waits up to 5 s for a marker task to run on the context
     * engine's thread, failing the test if it doesn't. It then drains again for anything that
     * thread posted back to the main looper.
     */
    private void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        engine.runOnDenaliThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() throws Exception {
        denali.unbind();
    }
}
