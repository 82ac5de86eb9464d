/*
 * A single-call contract; success carries null, as TimeTriggerFetcher passes it.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.service.ServiceCallback;

/**
 * Fetches the content time triggers and schedules them.
 */
public interface TimeTriggerSource {

	void fetchTimeTriggers(ServiceCallback<Void> callback);
}
