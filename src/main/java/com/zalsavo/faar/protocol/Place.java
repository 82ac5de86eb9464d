/*
 * Bean for a circular place. id is boxed and may be null, while the coordinates and radius are
 * primitives that default to 0.0.
 */
package com.zalsavo.faar.protocol;

/**
 * A circular place: centre in degrees, radius in metres.
 */
public class Place {
	private Long id;
	private String name;
	private double latitude;
	private double longitude;
	/**
	 * Zero when unset, which gives a place with no extent.
	 */
	private double radius;

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(final double radius) {
		this.radius = radius;
	}
}
