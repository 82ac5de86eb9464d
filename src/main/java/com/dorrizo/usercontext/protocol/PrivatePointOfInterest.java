package com.dorrizo.usercontext.protocol;

/**
 * A place the device keeps returning to, as the context engine learnt it: centre in degrees and
 * the number of fixes seen there.
 */
public class PrivatePointOfInterest {
	private Long id;
	private double latitude;
	private double longitude;
	private int visits;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getVisits() {
		return visits;
	}

	public void setVisits(int visits) {
		this.visits = visits;
	}
}
