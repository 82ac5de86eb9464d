/*
 * Holds the pending time-trigger list as one entry in a ProcessorCache under a fixed key. Each set
 * replaces the whole list, and a get returns whatever was last set.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.content.ContentTimeTrigger;
import com.zalsavo.faar.service.cache.privateapi.ProcessorCache;

import java.util.List;

public final class TimeTriggerCache extends ProcessorCache<List<ContentTimeTrigger>> {
	
	private static final String TIME_TRIGGER_KEY = "TIME_TRIGGER_KEY";
	
	public TimeTriggerCache() {
	}
	
	
	public final void setTimeTriggers(List<ContentTimeTrigger> timeTriggers){
		getCache().put(TIME_TRIGGER_KEY, timeTriggers);
	}
	
	public final List<ContentTimeTrigger> getTimeTriggers(){
		return getCache().get(TIME_TRIGGER_KEY);
	}
}
