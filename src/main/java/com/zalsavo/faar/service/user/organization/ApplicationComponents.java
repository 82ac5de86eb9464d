/*
 * Serializable record of which component names are enabled for an application, with checks for the
 * interest and place features by exact name.
 */
package com.zalsavo.faar.service.user.organization;

import java.io.Serializable;
import java.util.List;

public class ApplicationComponents implements Serializable {
	
	private static final long serialVersionUID = -51154134724081951L;

	private Long applicationId;
	private List<String> enabledComponents;
	
	public ApplicationComponents() {
	}
	
	public ApplicationComponents(final Long applicationId, final List<String> enabledComponents) {
		this.applicationId = applicationId;
		this.enabledComponents = enabledComponents;
	}

	public Long getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(final Long applicationId) {
		this.applicationId = applicationId;
	}

	public List<String> getEnabledComponents() {
		return enabledComponents;
	}

	public void setEnabledComponents(final List<String> enabledComponents) {
		this.enabledComponents = enabledComponents;
	}
	
	public boolean hasInterestFeature() {
		return searchFor("INTEREST");
	}
	
	public boolean hasLocationFeature() {
		return searchFor("PLACE");
	}

	/**
	 * Linear, case-sensitive equals scan. enabledComponents must be non-null when this is called,
	 * or the loop throws NullPointerException, and a null element also throws. For ["PLACE"],
	 * hasLocationFeature is true and hasInterestFeature is false.
	 */
	private boolean searchFor(final String componentValue) {
		for (final String component : enabledComponents) {
			if (component.equals(componentValue)) {
				return true;
			}
		}

		return false;
	}

}
