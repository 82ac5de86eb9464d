package com.dorrizo.usercontext.protocol;

/**
 * An arrival at (AT) or departure from (LEFT) a place, as the connector API hands it to the app.
 */
public class PlaceEvent {
	private Place place;
	private String type;
	private Long time;

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}
}
