/*
 * Result of a Bluetooth device ranking: status, confidence and timestamp fields, plus one record
 * per device with its address, name and count.
 */
package com.qualcomm.denali.cxsinterface;

public class BluetoothDevicesQueryResult {

    public static class BluetoothDevicesQueryResultRecord {
        public String address;
        public String name;
        public int count;
    }

    public int nConfidence;
    public int nStatus;
    public int nTimeStamp;
    public BluetoothDevicesQueryResultRecord[] results;

    /** Allocates n empty records, which the query then fills in place. */
    public void setResultCount(int n) {
        // Replaces any earlier array. An n of zero gives an empty array, and a negative n throws
        // NegativeArraySizeException.
        results = new BluetoothDevicesQueryResultRecord[n];
        for (int i = 0; i < n; i++) {
            results[i] = new BluetoothDevicesQueryResultRecord();
        }
    }
}
