/*
 * Holds two enums of attribute keys, one for content and one for user context; the private
 * constructor prevents instantiation.
 */
package com.zalsavo.faar.protocol.analytics;

/**
 * Attribute keys of a {@link ClientEvent}, grouped by event kind.
 */
public final class AttributeType {

	public enum CONTENT {
		CONTENT_ID,
		TRIGGER_TYPE,
		TRIGGER_ID
	}

	public enum USER_CONTEXT {
		ORGANIZATION_ID,
		IDENTIFIER
	}

	private AttributeType() {
	}
}
