/*
 * Mutable record of one delivery, kept in ContentRecordCache; the boxed fields stay null until
 * they are set.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.content.ContentDescriptor;

/**
 * Content delivered to the user: when, for which organization and place, and how often.
 */
public class ContentRecord {
	private ContentDescriptor contentDescriptor;
	/**
	 * ContentLoaderImpl compares records by this field, so it must be set before records are
	 * sorted.
	 */
	private Long eventTime;
	private Long organizationId;
	private Long placeId;
	/**
	 * Boxed; null when unset, so check before unboxing.
	 */
	private Integer displayCount;
	/**
	 * Primitive, so an unset window reads as 0 rather than null.
	 */
	private long eventTimeWindow;

	public ContentDescriptor getContentDescriptor() {
		return contentDescriptor;
	}

	public void setContentDescriptor(ContentDescriptor contentDescriptor) {
		this.contentDescriptor = contentDescriptor;
	}

	public Long getEventTime() {
		return eventTime;
	}

	public void setEventTime(Long eventTime) {
		this.eventTime = eventTime;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	public Long getPlaceId() {
		return placeId;
	}

	public void setPlaceId(Long placeId) {
		this.placeId = placeId;
	}

	public Integer getDisplayCount() {
		return displayCount;
	}

	public void setDisplayCount(Integer displayCount) {
		this.displayCount = displayCount;
	}

	/**
	 * The random interval of a time event, in milliseconds.
	 */
	public long getEventTimeWindow() {
		return eventTimeWindow;
	}

	public void setEventTimeWindow(long eventTimeWindow) {
		this.eventTimeWindow = eventTimeWindow;
	}
}
