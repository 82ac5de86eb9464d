package com.dorrizo.usercontext.protocol.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * Name-value pairs an application sets on the user's profile.
 */
public class CustomAttributes {

    private Map<String, String> attributes = new HashMap<String, String>();

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
