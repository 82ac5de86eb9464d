/*
 * Receives this app's time-trigger broadcasts, rebuilds the TimeEvent from JSON in the extras,
 * stamps it with the trigger time and passes it to a TimeEventListener. start registers for an
 * action name derived from the package name, and stop unregisters. Calling stop without a prior
 * start makes Android's unregisterReceiver throw.
 */
package com.zalsavo.faar.service.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.zalsavo.faar.protocol.TimeEvent;
import com.zalsavo.faar.service.Lifecycle;
import com.zalsavo.faar.service.util.JsonConverter;

public class GetTimeTriggerContentReceiver extends BroadcastReceiver implements Lifecycle{
	
	private final TimeEventListener listener;
	private final Context         context;
	private final JsonConverter converter;
	
	public GetTimeTriggerContentReceiver(Context context, TimeEventListener listener, JsonConverter converter) {
		this.context = context;
		this.listener = listener;
		this.converter = converter;
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
        // The action is rebuilt on each broadcast and compared with the one registered in start,
        // so both always use the same package-prefixed name.
        if (action.equals(buildAction())) {
        	
           Bundle eventBundle = intent.getExtras();
           String json = eventBundle.getString("CONTENT_TIME_EVENT");
           long  triggerTime = eventBundle.getLong("CONTENT_TRIGGER_TIME");
           // The trigger time from the extras overrides any event time carried in the JSON.
           TimeEvent timeEvent = converter.readValue(json, TimeEvent.class);
           timeEvent.setEventTime(triggerTime);
           listener.onTimeEvent(timeEvent);
          
        }
		
	}

	@Override
	public final void start() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(buildAction());
		// Only this app's time-trigger alarms may deliver time events: from API 33,
		// RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
	}

	@Override
	public final void stop() {
		context.unregisterReceiver(this);
	}

	/**
	 * Prefixes the fixed action with the package name, giving
	 * <package>.com.zalsavo.faar.GET_CONTENT. Separate apps using this code therefore listen on
	 * separate actions.
	 */
	private String buildAction() {
		StringBuilder sb = new StringBuilder();
		sb.append(context.getPackageName()).append(".").append("com.zalsavo.faar.GET_CONTENT");
		return sb.toString();
	}
}
