/*
 * Callback contract for Bluetooth events: devices found while scanning, and links that connect or
 * disconnect, each identified by address.
 */
package com.qualcomm.denali.contextEngineService.dataAbstraction;

/**
 * Receives the Bluetooth events of the {@link BluetoothManager}.
 */
public interface BluetoothListener {

    enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    void onDeviceFound(String address, String name, short rssi);

    void onConnectionStateChanged(ConnectionState connectionState, String address);
}
