/*
 * Bean pairing an application id and an organization id with permission flags and a validity flag.
 */
package com.zalsavo.faar.protocol;

/**
 * The server's record of an application registered for the user, with the permissions granted.
 */
public class UserApplication {
	/**
	 * Boxed, so a missing id reads as null rather than 0.
	 */
	private Long applicationId;
	private Long organizationId;
	/**
	 * Primitive booleans default to false, so a permission or validity flag missing from the JSON
	 * reads as not granted.
	 */
	private boolean subscriptionPermission;
	private boolean locationPermission;
	private boolean profilePermission;
	private boolean valid;

	public Long getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(final Long applicationId) {
		this.applicationId = applicationId;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(final Long organizationId) {
		this.organizationId = organizationId;
	}

	/**
	 * Jackson derives the property name subscriptionPermission from this is-getter, matching the
	 * field name.
	 */
	public boolean isSubscriptionPermission() {
		return subscriptionPermission;
	}

	public void setSubscriptionPermission(final boolean subscriptionPermission) {
		this.subscriptionPermission = subscriptionPermission;
	}

	public boolean isLocationPermission() {
		return locationPermission;
	}

	public void setLocationPermission(final boolean locationPermission) {
		this.locationPermission = locationPermission;
	}

	public boolean isProfilePermission() {
		return profilePermission;
	}

	public void setProfilePermission(final boolean profilePermission) {
		this.profilePermission = profilePermission;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(final boolean valid) {
		this.valid = valid;
	}
}
