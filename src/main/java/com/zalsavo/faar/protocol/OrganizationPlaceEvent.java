/*
 * Place event that also carries an organization id.
 */
package com.zalsavo.faar.protocol;

public class OrganizationPlaceEvent extends BasePlaceEvent {
	private Long organizationId;

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(final Long organizationId) {
		this.organizationId = organizationId;
	}
}
