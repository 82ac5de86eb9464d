/*
 * A plain mutable holder with four fields, getters and setters and no checks, so any string field
 * stays null until it is set.
 */
package com.dorrizo.usercontext.protocol;

/**
 * What an application registers with: its API key, signing fingerprint and package name.
 */
public class ApplicationCredentials {
	private String apiKey;
	private String fingerprint;
	private String packageName;
	/**
	 * Defaults to false until setCustomOptIn is called.
	 */
	private boolean customOptIn;

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(final String apiKey) {
		this.apiKey = apiKey;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(final String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(final String packageName) {
		this.packageName = packageName;
	}

	public boolean isCustomOptIn() {
		return customOptIn;
	}

	public void setCustomOptIn(final boolean customOptIn) {
		this.customOptIn = customOptIn;
	}
}
