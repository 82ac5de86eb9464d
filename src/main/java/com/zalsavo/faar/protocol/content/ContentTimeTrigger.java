/*
 * Carries a campaign's trigger moment as separate calendar fields, plus the organization and
 * random interval that are passed on when an alarm fires. The primitive date fields read as zero
 * when unset, while the organization and interval are boxed and may stay null.
 */
package com.zalsavo.faar.protocol.content;

/**
 * A campaign's point in time for content, in the device's time zone (month as in Calendar, 0 =
 * January). Organization and random interval (minutes) go into the TimeEvent sent when it fires.
 */
public class ContentTimeTrigger {
	private String campaignId;
	private Long organizationId;
	/**
	 * Stored as given, with no range checks, so a month of 12 or an hour of 25 passes through
	 * unchanged.
	 */
	private int year;
	private int month;
	private int dayOfMonth;
	private int hour;
	private int minute;
	private Integer tweenContentRandomInterval;

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(final String campaignId) {
		this.campaignId = campaignId;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(final Long organizationId) {
		this.organizationId = organizationId;
	}

	public int getYear() {
		return year;
	}

	public void setYear(final int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(final int month) {
		this.month = month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(final int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(final int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(final int minute) {
		this.minute = minute;
	}

	public Integer getTweenContentRandomInterval() {
		return tweenContentRandomInterval;
	}

	public void setTweenContentRandomInterval(final Integer tweenContentRandomInterval) {
		this.tweenContentRandomInterval = tweenContentRandomInterval;
	}

	@Override
	public String toString() {
		// The random interval is left out of the text, so two triggers that differ only there
		// print alike; a trigger in March prints month=2, and a null campaign or organization
		// prints as null.
		return String.format("ContentTimeTrigger [campaignId=%s, organizationId=%s, year=%d, month=%d, dayOfMonth=%d, hour=%d, minute=%d]",
				campaignId, organizationId, year, month, dayOfMonth, hour, minute);
	}
}
