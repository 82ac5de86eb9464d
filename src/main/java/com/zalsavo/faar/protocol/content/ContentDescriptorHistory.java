/*
 * Pairs a delivered descriptor with its delivery count and last delivery time as plain mutable
 * fields.
 */
package com.zalsavo.faar.protocol.content;

/**
 * Content already delivered: how often, and when last (epoch milliseconds).
 */
public class ContentDescriptorHistory {
	private ContentDescriptor contentDescriptor;
	/**
	 * Boxed, so an unknown count reads as null, distinct from zero deliveries.
	 */
	private Integer deliveredToUserCount;
	private Long lastDeliveryTime;

	public ContentDescriptor getContentDescriptor() {
		return contentDescriptor;
	}

	public void setContentDescriptor(final ContentDescriptor contentDescriptor) {
		this.contentDescriptor = contentDescriptor;
	}

	public Integer getDeliveredToUserCount() {
		return deliveredToUserCount;
	}

	public void setDeliveredToUserCount(final Integer deliveredToUserCount) {
		this.deliveredToUserCount = deliveredToUserCount;
	}

	public Long getLastDeliveryTime() {
		return lastDeliveryTime;
	}

	public void setLastDeliveryTime(final Long lastDeliveryTime) {
		this.lastDeliveryTime = lastDeliveryTime;
	}
}
