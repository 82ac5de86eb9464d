/*
 * Callback for changes in whether the device is plugged in to power.
 */
package com.ralrelix.android.battery;

public interface BatteryListener
{
	void onPluggedChanged(boolean plugged);
}
