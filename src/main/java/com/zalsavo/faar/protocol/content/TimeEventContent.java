package com.zalsavo.faar.protocol.content;

import com.zalsavo.faar.protocol.TimeEvent;

import java.util.List;

/**
 * Content for a time event; the organization is copied from the event at construction, while the
 * event time is read from it on each call.
 */
public class TimeEventContent extends EventContent {
	private final TimeEvent timeEvent;

	public TimeEventContent(final TimeEvent timeEvent, final List<ContentDescriptor> descriptors) {
		super(descriptors);
		this.timeEvent = timeEvent;
		setOrganizationId(timeEvent.getOrganizationId());
	}

	@Override
	public String getType() {
		return "TIME";
	}

	@Override
	public Long getEventTime() {
		return timeEvent.getEventTime();
	}
}
