/*
 * Copies a ContentDescriptor field by field into a new Content on each call. It keeps no state, so
 * the private constructor leaves only the static method.
 */
package com.dorrizo.usercontext.connector.mapper;

import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.dorrizo.usercontext.protocol.Content;

/**
 * Maps the service's content descriptors to the content the app gets.
 */
public final class ContentMapper {

    private ContentMapper() {
    }

    public static Content toContent(ContentDescriptor descriptor) {
        Content content = new Content();
        content.setCampaignId(descriptor.getCampaignId());
        // The descriptor's uuid becomes the content id.
        content.setContentId(descriptor.getUuid());
        content.setTitle(descriptor.getTitle());
        content.setDescription(descriptor.getDescription());
        // Without a content-attributes object, the Content's attributes stay null, not empty.
        if (descriptor.getContentAttributes() != null) {
            content.setAttributes(descriptor.getContentAttributes().getAttributes());
        }
        content.setExpires(descriptor.getExpires());
        return content;
    }
}
