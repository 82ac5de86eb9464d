/*
 * Implements TimeEventListener without effect: listeners are not kept, and each event leaves only
 * a debug log line.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.TimeEvent;
import com.zalsavo.faar.service.RunnerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time events of client-only mode: with no content server there is nothing to fetch for them,
 * so they are dropped.
 */
public final class ClientOnlyTimeEventService implements TimeEventListener {
	private static final Logger logger = LoggerFactory.getLogger(ClientOnlyTimeEventService.class);

	@Override
	public void addListener(RunnerListener<TimeEvent> listener) {
	}

	@Override
	public void onTimeEvent(TimeEvent event) {
		logger.debug("No content server in client-only mode; time event dropped");
	}
}
