/*
 * Relays each time event it receives to every callback registered with its CallbackRegistry base.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.TimeEvent;
import com.zalsavo.faar.service.CallbackRegistry;

public final class TimeEventNotifier extends CallbackRegistry<TimeEvent>
		implements TimeEventListener {

	@Override
	public final void onTimeEvent(TimeEvent event) {
		super.notifyListeners(event);
	}
}
