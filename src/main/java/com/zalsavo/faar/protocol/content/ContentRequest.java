/*
 * Serializable value object holding the parameters of one content request: an optional
 * organization id, a time event, an organization place event and the requesting profile. Fields
 * are filled through setters, and equals and hashCode compare all four fields null-safely, so two
 * requests with the same values act as the same key in hash-based collections.
 */
package com.zalsavo.faar.protocol.content;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.TimeEvent;
import com.zalsavo.faar.protocol.profile.Profile;

import java.io.Serializable;

public class ContentRequest implements Serializable {
	// The organization that the content comes from. Optional.
	private Long organizationId;

	// The point in time that the content is requested for
	private TimeEvent timeEvent;

	// The point in place that the content is requested for
	private OrganizationPlaceEvent organizationPlaceEvent;

	// The user requesting the content.
	private Profile profile;

	public void setOrganizationId(final Long organizationId) {
		this.organizationId = organizationId;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public OrganizationPlaceEvent getOrganizationPlaceEvent() {
		return organizationPlaceEvent;
	}

	public void setOrganizationPlaceEvent(final OrganizationPlaceEvent place) {
		organizationPlaceEvent = place;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(final Profile profile) {
		this.profile = profile;
	}

	public TimeEvent getTimeEvent() {
		return timeEvent;
	}

	public void setTimeEvent(final TimeEvent timeEvent) {
		this.timeEvent = timeEvent;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-multiplier fold, with a null field adding 0, so a request whose fields are
		// all null hashes to 1, 31, 961, 29791 and finally 923521.
		result = prime
				* result
				+ ((organizationId == null) ? 0 : organizationId.hashCode());
		result = prime
				* result
				+ ((organizationPlaceEvent == null) ? 0
						: organizationPlaceEvent.hashCode());
		result = prime * result + ((profile == null) ? 0 : profile.hashCode());
		result = prime * result
				+ ((timeEvent == null) ? 0 : timeEvent.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals a plain ContentRequest,
		// which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		final ContentRequest other = (ContentRequest) obj;
		// A null field matches only a null field in the other request; otherwise the field's own
		// equals decides.
		if (organizationId == null) {
			if (other.organizationId != null)
				return false;
		} else if (!organizationId.equals(other.organizationId))
			return false;
		if (organizationPlaceEvent == null) {
			if (other.organizationPlaceEvent != null)
				return false;
		} else if (!organizationPlaceEvent.equals(other.organizationPlaceEvent))
			return false;
		if (profile == null) {
			if (other.profile != null)
				return false;
		} else if (!profile.equals(other.profile))
			return false;
		if (timeEvent == null) {
			if (other.timeEvent != null)
				return false;
		} else if (!timeEvent.equals(other.timeEvent))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return String
				.format("ContentRequest [organizationId=%s, organizationPlaceEvent=%s, timeEvent=%s, profile=%s]",
						organizationId, organizationPlaceEvent, timeEvent,
						profile);
	}

}
