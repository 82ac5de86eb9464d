/*
 * Nested enums name the event types for each kind; the holder class itself is never instantiated.
 */
package com.zalsavo.faar.protocol.analytics;

/**
 * Types of a {@link ClientEvent}, grouped by event kind.
 */
public final class EventType {

	public enum CONTENT {
		CONTENT_DELIVERED
	}

	private EventType() {
	}
}
