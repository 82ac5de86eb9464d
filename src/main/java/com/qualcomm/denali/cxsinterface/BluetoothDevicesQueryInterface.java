/*
 * Contract for ranking Bluetooth devices by how often they connected or were seen in scans.
 * Results are filtered by place and weekly time window and capped at MaxResult.
 */
package com.qualcomm.denali.cxsinterface;

public interface BluetoothDevicesQueryInterface {
    BluetoothDevicesQueryResult GetTopBluetoothDevicesByTimesConnected(
            DenaliLocation filterByPOI, DenaliTimeWindow filterByTimeWindow, int MaxResult);

    BluetoothDevicesQueryResult GetTopBluetoothDevicesByTimesScanned(
            DenaliLocation filterByPOI, DenaliTimeWindow filterByTimeWindow, int MaxResult);
}
