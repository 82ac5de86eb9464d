/*
 * Wrapper holding a list of organization place events. The list starts empty, and the getter
 * returns it live, so adding to it changes what is sent.
 */
package com.zalsavo.faar.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of organization place events sent in one request.
 */
public class OrganizationPlaceEvents {
	private List<OrganizationPlaceEvent> organizationPlaceEvents = new ArrayList<OrganizationPlaceEvent>();

	public List<OrganizationPlaceEvent> getOrganizationPlaceEvents() {
		return organizationPlaceEvents;
	}

	public void setOrganizationPlaceEvents(final List<OrganizationPlaceEvent> organizationPlaceEvents) {
		this.organizationPlaceEvents = organizationPlaceEvents;
	}
}
