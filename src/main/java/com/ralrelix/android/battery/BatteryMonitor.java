/*
 * Turns battery-changed broadcasts into plugged/unplugged notifications for registered
 * BatteryListener objects. start and stop register and unregister the receiver on the stored
 * context, and listeners hear only changes.
 */
package com.ralrelix.android.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ralrelix.android.util.ListenerCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatteryMonitor extends BroadcastReceiver
{
	private static Logger logger = LoggerFactory.getLogger(BatteryMonitor.class.getSimpleName());
	
	private final Context context;
	/**
	 * Starts false, so a first broadcast that reports unplugged notifies no one.
	 */
	private boolean plugged = false;
	
	private final ListenerList listeners = new ListenerList();

	protected final class ListenerList extends ListenerCollection<BatteryListener> {}
	
	public BatteryMonitor(final Context context)
	{
		this.context = context;
	}
	
	public final void start()
	{
		// Battery-changed is a sticky broadcast, so the current state arrives right after
		// registering.
		context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	public final void stop()
	{
		// Calling this without a prior start makes unregisterReceiver throw
		// IllegalArgumentException.
		context.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		logger.trace("onReceive - action: {}", intent.getAction());
		
		if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
		{
			// Only USB and AC power count as plugged in
			final int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// A missing extra reads as 0, which counts as unplugged, as does wireless charging.
			final boolean plugged = pluggedType == BatteryManager.BATTERY_PLUGGED_USB || pluggedType == BatteryManager.BATTERY_PLUGGED_AC;
			if (plugged != this.plugged) {
				this.plugged = plugged;
				
				for (BatteryListener l : listeners) {
					// Catching each failure lets the remaining listeners still be told.
					try {
						l.onPluggedChanged(plugged);
					} catch (Throwable t) {
						logger.error("Listener failed: {}", l, t);
					}
				}
			}
		}
	}
	
	public final boolean isPlugged()
	{
		return plugged;
	}
	
	public final void addListener(BatteryListener l) 
	{
		listeners.add(l);
	}
}
