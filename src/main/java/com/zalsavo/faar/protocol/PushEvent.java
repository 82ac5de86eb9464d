/*
 * Bean for pushed content: title, description, content UUID, action tag and event time.
 */
package com.zalsavo.faar.protocol;

/**
 * Content pushed to the device. The event time is in epoch milliseconds.
 */
public class PushEvent {
	private String title;
	private String description;
	private String contentUUID;
	private String actionTag;
	/**
	 * A primitive, so an event received without a time reads 0, the epoch, rather than null.
	 */
	private long eventTime;

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Kept as text; nothing here checks that it parses as a UUID.
	 */
	public String getContentUUID() {
		return contentUUID;
	}

	public void setContentUUID(final String contentUUID) {
		this.contentUUID = contentUUID;
	}

	public String getActionTag() {
		return actionTag;
	}

	public void setActionTag(final String actionTag) {
		this.actionTag = actionTag;
	}

	public long getEventTime() {
		return eventTime;
	}

	public void setEventTime(final long eventTime) {
		this.eventTime = eventTime;
	}
}
