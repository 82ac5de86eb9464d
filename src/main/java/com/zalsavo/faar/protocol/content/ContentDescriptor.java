/*
 * Plain mutable holder for one content item. It carries the item's campaign, identity, text,
 * attributes and cache lifetime, and no setter checks its input.
 */
package com.zalsavo.faar.protocol.content;

/**
 * A piece of content of a campaign. Expires is the time the content stays cached, in milliseconds.
 */
public class ContentDescriptor {
	private String campaignId;
	private String uuid;
	private String title;
	private String description;
	private ContentAttributes contentAttributes;
	/**
	 * Boxed, so an unset lifetime stays null rather than zero; check before unboxing.
	 */
	private Long expires;

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(final String campaignId) {
		this.campaignId = campaignId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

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
	 * Returns the stored instance itself, so changes made through it show in this descriptor.
	 */
	public ContentAttributes getContentAttributes() {
		return contentAttributes;
	}

	public void setContentAttributes(final ContentAttributes contentAttributes) {
		this.contentAttributes = contentAttributes;
	}

	public Long getExpires() {
		return expires;
	}

	public void setExpires(final Long expires) {
		this.expires = expires;
	}
}
