/*
 * Bean for an application registration request, with value equality over its four strings and one
 * flag.
 */
package com.zalsavo.faar.protocol;

/**
 * Registration request of an application. equals and hashCode use all five fields.
 */
public class Application {
	private String apiKey;
	private String fingerprint;
	private String identifier;
	private String platform;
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

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(final String platform) {
		this.platform = platform;
	}

	public boolean isCustomOptIn() {
		return customOptIn;
	}

	public void setCustomOptIn(final boolean customOptIn) {
		this.customOptIn = customOptIn;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme, with null counted as 0 and the flag as 1231 or
		// 1237. With every field null and the flag false, the result is 31^5 + 1237 = 28,630,388.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((apiKey == null) ? 0 : apiKey.hashCode());
		result = prime * result + ((fingerprint == null) ? 0 : fingerprint.hashCode());
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
		result = prime * result + ((platform == null) ? 0 : platform.hashCode());
		result = prime * result + (customOptIn ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		// Uses getClass rather than instanceof, so a subclass instance never equals an
		// Application, even with the same fields.
		if (obj == null || getClass() != obj.getClass())
			return false;
		final Application other = (Application) obj;
		return same(apiKey, other.apiKey) && same(fingerprint, other.fingerprint)
				&& same(identifier, other.identifier) && same(platform, other.platform)
				&& customOptIn == other.customOptIn;
	}

	/**
	 * Null-safe comparison: two nulls match, but a null and a value do not.
	 */
	private static boolean same(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
