/*
 * Bean for one analytics event, with free-form string attributes and a readable toString for logs.
 */
package com.zalsavo.faar.protocol.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics event of the client log. The timestamp is epoch milliseconds as text and the time
 * zone offset is in milliseconds.
 */
public class ClientEvent {
	private String type;
	private String userId;
	private String timestamp;
	/**
	 * Milliseconds fit in an int: a +14 hour zone is 50,400,000, well inside the int range of
	 * about 2.1 billion.
	 */
	private int timeZoneOffset;
	/**
	 * Coordinates are kept as text, so their formatting is left to the sender.
	 */
	private String latitude;
	private String longitude;
	/**
	 * Starts as an empty map that the getter returns live, so callers add attributes in place.
	 * setAttributes replaces the map and may set it to null.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final String timestamp) {
		this.timestamp = timestamp;
	}

	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public void setTimeZoneOffset(final int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(final String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(final String longitude) {
		this.longitude = longitude;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(final Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// Prints every field, including the attributes through the map's own toString.
		return String.format("ClientEvent [type=%s, userId=%s, timestamp=%s, timeZoneOffset=%s, latitude=%s, longitude=%s, attributes=%s]",
				type, userId, timestamp, timeZoneOffset, latitude, longitude, attributes);
	}
}
