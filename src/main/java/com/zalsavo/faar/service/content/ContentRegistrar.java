/*
 * Fetches time triggers by delegating to the static TimeTriggerService call, passing the caller's
 * callback through unchanged.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.service.ServiceCallback;
import com.qualcomm.service.content.TimeTriggerService;

public final class ContentRegistrar implements TimeTriggerSource {

	@Override
	public final void fetchTimeTriggers(ServiceCallback<Void> callback) {
		TimeTriggerService.fetchTimeTriggers(callback);
	}
}
