/*
 * Base for content delivered with one event. Subclasses supply the type name, the event time and,
 * optionally, a place, while the base holds the descriptor list and the organization.
 */
package com.zalsavo.faar.protocol.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Content delivered for one event. The type names what triggered it ("TIME", "PLACE", "PUSH").
 */
public abstract class EventContent {
	private final List<ContentDescriptor> contentDescriptors;
	private Long organizationId;

	protected EventContent(final List<ContentDescriptor> contentDescriptors) {
		// Copies the list, so later changes to the caller's list don't reach this object; a null
		// list throws NullPointerException.
		this.contentDescriptors = new ArrayList<ContentDescriptor>(contentDescriptors);
	}

	public abstract String getType();

	public abstract Long getEventTime();

	/**
	 * The place of a place event, null for other events.
	 */
	public Long getPlaceId() {
		return null;
	}

	/**
	 * Returns the internal list itself, so callers can modify it directly.
	 */
	public List<ContentDescriptor> getContentDescriptors() {
		return contentDescriptors;
	}

	public void addContentDescriptor(final ContentDescriptor descriptor) {
		contentDescriptors.add(descriptor);
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(final Long organizationId) {
		this.organizationId = organizationId;
	}
}
