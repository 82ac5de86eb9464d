/*
 * Schedules alarms for cached time triggers that fall within the next 24 hours and prunes the
 * cache. Each run hands due triggers to the alarm scheduler and drops past ones. It writes back
 * only the triggers more than a day ahead, so later runs can pick them up.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.content.ContentTimeTrigger;
import com.zalsavo.faar.service.util.Placeholder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeTriggerScheduler implements TimeTriggerScheduling {
	private static final Logger logger = LoggerFactory.getLogger(TimeTriggerScheduler.class);

	private final TimeTriggerAlarmScheduler alarmScheduler;
	private final TimeTriggerCache triggerCache;
	
	public TimeTriggerScheduler(TimeTriggerAlarmScheduler alarmScheduler, TimeTriggerCache triggerCache, Placeholder placeholder) {
		this.alarmScheduler = alarmScheduler;
		this.triggerCache = triggerCache;
	}

	@Override
	public final void scheduleTriggers() {
		// When nothing is cached or the list is empty, there is no work and the cache is left
		// untouched.
		List<ContentTimeTrigger> triggersToSchedule = triggerCache.getTimeTriggers();
		if (triggersToSchedule == null || triggersToSchedule.size() ==0) {
			return;
		}
		logger.debug("starting to schedule time triggers for next day.");
		List<ContentTimeTrigger> remainingTriggers = new ArrayList<ContentTimeTrigger>();
		remainingTriggers.addAll(triggersToSchedule);
		logger.debug("Number of triggers to be scheduled {}.", remainingTriggers.size()); 
		for (ContentTimeTrigger trigger : triggersToSchedule) {
			// Each trigger's fields are read as local wall-clock time in the device's default
			// zone, with seconds and milliseconds zeroed.
			Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
			calendar.set(Calendar.YEAR, trigger.getYear());
			calendar.set(Calendar.MONTH, trigger.getMonth());
			calendar.set(Calendar.DAY_OF_MONTH, trigger.getDayOfMonth());
			calendar.set(Calendar.HOUR_OF_DAY, trigger.getHour());
			calendar.set(Calendar.MINUTE, trigger.getMinute());
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long triggerTime = calendar.getTimeInMillis();
			// Example with now at 10:00: a trigger today at 09:00 is dropped as expired, one
			// tomorrow at 08:00 is scheduled and removed, and one two days out stays in the cache.
			boolean scheduled = triggerTime > System.currentTimeMillis();
			if(scheduled){
				// The clock is read again here, so the one-day window is measured from this check
				// rather than from the start of the run.
				boolean withinNextDay = triggerTime < System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
				if(withinNextDay){
					alarmScheduler.schedule(trigger, triggerTime);
					remainingTriggers.remove(trigger);
					logger.debug("Scheduled trigger: {} for time: {}", trigger, triggerTime); 
				}
			}else{
				logger.debug("Not scheduling expired campaign with id {}", trigger.getCampaignId()); 
				remainingTriggers.remove(trigger);   
			}
		}
		// Overwrites the cached list with only the future triggers that were not scheduled.
		triggerCache.setTimeTriggers(remainingTriggers);
	}
}
