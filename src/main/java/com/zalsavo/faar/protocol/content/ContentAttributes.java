/*
 * A mutable string map of content attributes, where add writes into the same map the getter
 * returns and a repeated key overwrites the earlier value.
 */
package com.zalsavo.faar.protocol.content;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value attributes of a piece of content.
 */
public class ContentAttributes {
	private Map<String, String> attributes = new HashMap<String, String>();

	public void add(final String key, final String value) {
		attributes.put(key, value);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Replaces the map outright; if null is passed, a later add throws NullPointerException.
	 */
	public void setAttributes(final Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
