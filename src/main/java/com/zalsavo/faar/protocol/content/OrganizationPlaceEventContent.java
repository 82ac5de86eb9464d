package com.zalsavo.faar.protocol.content;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;

import java.util.List;

/**
 * Content for a place event; the organization is copied from the event at construction, so a null
 * event throws right there.
 */
public class OrganizationPlaceEventContent extends EventContent {
	private final OrganizationPlaceEvent placeEvent;

	public OrganizationPlaceEventContent(final OrganizationPlaceEvent placeEvent, final List<ContentDescriptor> descriptors) {
		super(descriptors);
		this.placeEvent = placeEvent;
		setOrganizationId(placeEvent.getOrganizationId());
	}

	@Override
	public String getType() {
		return "PLACE";
	}

	@Override
	public Long getEventTime() {
		// Read from the event on every call, unlike the organization, which is copied once.
		return placeEvent.getTime();
	}

	@Override
	public Long getPlaceId() {
		return placeEvent.getPlaceId();
	}
}
