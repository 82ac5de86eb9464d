/*
 * A mutable bean that ContentMapper fills from a service ContentDescriptor. No field is checked or
 * defaulted, so each may be null.
 */
package com.dorrizo.usercontext.protocol;

import java.util.Map;

/**
 * One piece of content as the app sees it.
 */
public class Content {
    private String campaignId;
    /**
     * Set from the descriptor's uuid.
     */
    private String contentId;
    private String title;
    private String description;
    /**
     * Null when the descriptor had no content attributes.
     */
    private Map<String, String> attributes;
    /**
     * Boxed, so null means the descriptor supplied no expiry, and ContentMapper copies it
     * unchanged.
     */
    private Long expires;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show here.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Long getExpires() {
        return expires;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }
}
