/*
 * Turns a trigger into a TimeEvent that holds only the organization and random interval, then
 * serializes it with the JsonConverter. It sets a wakeup alarm on the wall clock that broadcasts
 * the event, together with the trigger time, within the app's own package.
 */
package com.zalsavo.faar.service.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalsavo.faar.protocol.TimeEvent;
import com.zalsavo.faar.protocol.content.ContentTimeTrigger;
import com.zalsavo.faar.service.util.JsonConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets an alarm for a time trigger. At the trigger's time the alarm broadcasts GET_CONTENT with
 * the trigger's TimeEvent, which GetTimeTriggerContentReceiver turns into a content search.
 */
public class TimeTriggerAlarmScheduler {
	private static final Logger logger = LoggerFactory.getLogger(TimeTriggerAlarmScheduler.class);

	private final Context context;
	private final JsonConverter converter;

	public TimeTriggerAlarmScheduler(Context context, JsonConverter converter) {
		this.context = context;
		this.converter = converter;
	}

	public void schedule(ContentTimeTrigger trigger, long atMillis) {
		// The event gets no campaign or event time here; the trigger time travels as a separate
		// extra.
		TimeEvent timeEvent = new TimeEvent();
		timeEvent.setOrganizationId(trigger.getOrganizationId());
		timeEvent.setTweenContentRandomInterval(trigger.getTweenContentRandomInterval());

		// The action is prefixed with the package name and the intent is limited to this package,
		// so only this app's receivers get the broadcast.
		Intent intent = new Intent(context.getPackageName() + ".com.zalsavo.faar.GET_CONTENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("CONTENT_TIME_EVENT", converter.writeValueAsString(timeEvent));
		intent.putExtra("CONTENT_TRIGGER_TIME", atMillis);
		// One alarm per campaign: a trigger fetched again replaces its earlier alarm.
		int requestCode = String.valueOf(trigger.getCampaignId()).hashCode();
		// FLAG_UPDATE_CURRENT makes a reused request code carry the new extras, so the replacing
		// alarm fires with the latest event and time.
		PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device; a time already in the
		// past fires right away.
		alarmManager.set(AlarmManager.RTC_WAKEUP, atMillis, operation);
		logger.debug("Alarm set for campaign {} at {}", trigger.getCampaignId(), atMillis);
	}
}
