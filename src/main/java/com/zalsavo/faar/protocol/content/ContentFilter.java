/*
 * Wraps the attributes a content search matches on; the setter keeps the given instance, not a
 * copy.
 */
package com.zalsavo.faar.protocol.content;

/**
 * Content search by content attributes.
 */
public class ContentFilter {
	private ContentAttributes contentAttributes;

	public ContentAttributes getContentAttributes() {
		return contentAttributes;
	}

	public void setContentAttributes(final ContentAttributes contentAttributes) {
		this.contentAttributes = contentAttributes;
	}
}
