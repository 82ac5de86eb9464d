/*
 * Bean for a content request time with an organization id. All fields are boxed, so each one is
 * null when absent.
 */
package com.zalsavo.faar.protocol;

/**
 * A point in time that content is asked for. The random interval is in minutes.
 */
public class TimeEvent {
	private Long organizationId;
	private Long eventTime;
	/**
	 * In minutes, so a value of 15 is 15 * 60,000 = 900,000 ms.
	 */
	private Integer tweenContentRandomInterval;

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(final Long organizationId) {
		this.organizationId = organizationId;
	}

	public Long getEventTime() {
		return eventTime;
	}

	public void setEventTime(final Long eventTime) {
		this.eventTime = eventTime;
	}

	public Integer getTweenContentRandomInterval() {
		return tweenContentRandomInterval;
	}

	public void setTweenContentRandomInterval(final Integer tweenContentRandomInterval) {
		this.tweenContentRandomInterval = tweenContentRandomInterval;
	}
}
