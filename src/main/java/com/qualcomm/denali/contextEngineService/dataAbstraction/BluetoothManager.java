/*
 * Holds one process-wide Bluetooth source in a static field, together with the listeners it calls
 * back. A platform subclass installs itself. theBluetoothManager returns it, and is null before
 * that or after close. close releases the instance and then clears the field.
 */
package com.qualcomm.denali.contextEngineService.dataAbstraction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide Bluetooth source; a platform implementation installs itself as
 * {@link #theBluetoothManager()}.
 */
public abstract class BluetoothManager {

    protected static BluetoothManager manager;

    // Registered on the Denali thread, called back on the thread that receives the events.
    protected final List<BluetoothListener> listeners = new CopyOnWriteArrayList<>();

    public static BluetoothManager theBluetoothManager() {
        return manager;
    }

    /** Releases and drops the current manager. */
    public static void close() {
        // A second close finds the field null and does nothing, so close may be called more than
        // once.
        if (manager != null) {
            manager.release();
            manager = null;
        }
    }

    /** Starts a scan for nearby devices, reported through onDeviceFound. */
    public abstract void startScan();

    protected abstract void release();

    public void registerListener(BluetoothListener listener) {
        // Duplicates are kept, so a listener added twice is called twice, and remove drops one
        // occurrence.
        listeners.add(listener);
    }

    public void unregisterListener(BluetoothListener listener) {
        listeners.remove(listener);
    }
}
