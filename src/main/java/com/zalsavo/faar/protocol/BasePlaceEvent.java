/*
 * Shared base for place events. The fields are boxed and null when absent, so unboxing an unset
 * time throws NullPointerException.
 */
package com.zalsavo.faar.protocol;

/**
 * Arrival at or departure from a place. The type holds a {@link PlaceEventType} name and the time
 * is in epoch milliseconds.
 */
public class BasePlaceEvent {
	private Long placeId;
	private String type;
	private Long time;

	public Long getPlaceId() {
		return placeId;
	}

	public void setPlaceId(final Long placeId) {
		this.placeId = placeId;
	}

	/**
	 * Compare with PlaceEventType names such as AT.name(); the string is not checked against the
	 * enum here.
	 */
	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(final Long time) {
		this.time = time;
	}
}
