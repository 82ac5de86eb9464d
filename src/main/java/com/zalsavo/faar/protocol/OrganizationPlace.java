/*
 * Place that also carries an organization id, which is null when unset.
 */
package com.zalsavo.faar.protocol;

/**
 * A place set up by an organization on the server.
 */
public class OrganizationPlace extends Place {
	private Long organizationId;

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(final Long organizationId) {
		this.organizationId = organizationId;
	}
}
