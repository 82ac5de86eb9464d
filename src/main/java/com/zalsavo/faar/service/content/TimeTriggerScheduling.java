/*
 * Contract for scheduling pending time triggers; TimeTriggerScheduler implements it.
 */
package com.zalsavo.faar.service.content;

public interface TimeTriggerScheduling {
	void scheduleTriggers();
}
