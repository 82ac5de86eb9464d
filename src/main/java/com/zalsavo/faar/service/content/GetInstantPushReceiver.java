/*
 * Turns incoming GCM broadcasts into PushEvent objects and hands them to a ContentService. The
 * receiver works only when the GCM instance can be obtained in the constructor; otherwise start,
 * stop and onReceive do nothing. start must run before any broadcast can arrive, and stop removes
 * that registration.
 */
package com.zalsavo.faar.service.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalsavo.faar.protocol.PushEvent;
import com.zalsavo.faar.service.Lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetInstantPushReceiver extends BroadcastReceiver implements Lifecycle{
	
	
	private static final Logger logger = LoggerFactory.getLogger(GetInstantPushReceiver.class);
	private GoogleCloudMessaging gcm;
	private ContentService listener;
	private Context context;
	
	public GetInstantPushReceiver(Context context, ContentService listener) {
		this.context = context;
		this.listener = listener;
		try {
			gcm = GoogleCloudMessaging.getInstance(context);
		} catch (NoClassDefFoundError ncdf) {
		    // gcm will not be initialized if the library is missing
		}
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every push field comes from the intent extras. Only messages whose NT extra equals IC
		// become push events; all others are ignored.
		if (gcm != null) {
			String messageType = gcm.getMessageType(intent);
			Bundle extras = intent.getExtras();
			
			if ("IC".equals(extras.get("NT"))) { 
				logger.debug("Push Notification Received of Type [{}], Data [{}]",messageType,extras);
				PushEvent pushEvent = new PushEvent();
				pushEvent.setTitle(extras.getString("TL"));
				pushEvent.setDescription(extras.getString("DESC"));
				pushEvent.setContentUUID(extras.getString("CID"));
				pushEvent.setActionTag(extras.getString("XD"));
				// The event time is the moment of receipt on the device, not a time carried in the
				// message.
				pushEvent.setEventTime(System.currentTimeMillis());
				listener.handlePush(pushEvent);
			}
		}
	}

	@Override
	public final void start() {
		if (gcm != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
			// Requiring the c2dm SEND permission means only broadcasters holding that permission
			// can deliver to this receiver.
			context.registerReceiver(this, intentFilter, "com.google.android.c2dm.permission.SEND", null);
		}
	}

	@Override
	public final void stop() {
		// the receiver is only registered when GCM is available
		if (gcm != null) {
			context.unregisterReceiver(this);
		}
	}



}
