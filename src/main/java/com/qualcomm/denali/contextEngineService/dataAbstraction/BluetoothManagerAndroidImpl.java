/*
 * Turns platform Bluetooth broadcasts into BluetoothListener calls. The constructor looks up the
 * adapter and registers one receiver for found, connected and disconnected broadcasts. The
 * receiver passes each event to every registered listener, and release unregisters it.
 * createNewManager builds an instance and stores it as the process-wide manager.
 */
package com.qualcomm.denali.contextEngineService.dataAbstraction;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BluetoothManager} over the platform BluetoothAdapter: scans by discovery and reports
 * found devices (ACTION_FOUND) and connections (ACTION_ACL_CONNECTED / DISCONNECTED).
 */
public class BluetoothManagerAndroidImpl extends BluetoothManager {

    public static final Logger LOG = LoggerFactory.getLogger(BluetoothManagerAndroidImpl.class);

    private final Context context;
    private final BluetoothAdapter adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts without a device carry no address to report, so they are dropped before
            // any listener is called.
            if (device == null) {
                return;
            }
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                // A missing RSSI extra becomes Short.MIN_VALUE, so listeners can tell an unknown
                // strength from a real reading. The name extra may be null.
                final short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
                        Short.MIN_VALUE);
                for (BluetoothListener listener : listeners) {
                    listener.onDeviceFound(device.getAddress(), name, rssi);
                }
            } else {
                // The filter admits only three actions, so any action reaching here that is not
                // ACTION_ACL_CONNECTED is ACTION_ACL_DISCONNECTED.
                final BluetoothListener.ConnectionState state =
                        BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                                ? BluetoothListener.ConnectionState.CONNECTED
                                : BluetoothListener.ConnectionState.DISCONNECTED;
                for (BluetoothListener listener : listeners) {
                    listener.onConnectionStateChanged(state, device.getAddress());
                }
            }
        }
    };

    private BluetoothManagerAndroidImpl(Context context) {
        this.context = context;
        final android.bluetooth.BluetoothManager system =
                (android.bluetooth.BluetoothManager) context.getSystemService(
                        Context.BLUETOOTH_SERVICE);
        // adapter stays null when the Bluetooth system service is unavailable, and startScan
        // checks for that case.
        adapter = system == null ? null : system.getAdapter();

        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registration happens at construction, so events flow as soon as the instance exists and
        // keep flowing until release unregisters the receiver.
        context.registerReceiver(receiver, filter);
    }

    public static void createNewManager(Context context) {
        manager = new BluetoothManagerAndroidImpl(context);
    }

    @Override
    public void startScan() {
        if (adapter == null) {
            LOG.warn("No Bluetooth on this device.");
        } else if (!adapter.startDiscovery()) {
            LOG.warn("Bluetooth discovery did not start.");
        }
    }

    @Override
    protected void release() {
        context.unregisterReceiver(receiver);
    }
}
