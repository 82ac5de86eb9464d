package com.zalsavo.faar.protocol.content;

import com.zalsavo.faar.protocol.PushEvent;

import java.util.ArrayList;

/**
 * Content for a push event that starts with an empty descriptor list; setPushEvent must be called
 * first, or getEventTime throws NullPointerException.
 */
public class PushEventContent extends EventContent {
	private PushEvent pushEvent;

	public PushEventContent() {
		super(new ArrayList<ContentDescriptor>());
	}

	public void setPushEvent(final PushEvent pushEvent) {
		this.pushEvent = pushEvent;
	}

	@Override
	public String getType() {
		return "PUSH";
	}

	@Override
	public Long getEventTime() {
		return pushEvent.getEventTime();
	}
}
