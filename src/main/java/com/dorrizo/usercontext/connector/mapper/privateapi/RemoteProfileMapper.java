/*
 * Converts CustomAttributes in both directions and turns the profile service's Profile into the
 * connector's Profile. Each result gets its own new HashMap or ArrayList, so later changes on one
 * side don't show on the other. Profile mapping reuses the attribute overload for its custom
 * attributes.
 */
package com.dorrizo.usercontext.connector.mapper.privateapi;

import com.dorrizo.usercontext.protocol.profile.CustomAttributes;
import com.dorrizo.usercontext.protocol.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps the profile types between the connector API and the profile service. Null maps to null.
 */
public class RemoteProfileMapper {

    public com.qlabs.profile.CustomAttributes map(CustomAttributes attributes) {
        if (attributes == null) {
            return null;
        }
        com.qlabs.profile.CustomAttributes mapped = new com.qlabs.profile.CustomAttributes();
        mapped.setAttributes(new HashMap<String, String>(attributes.getAttributes()));
        return mapped;
    }

    public CustomAttributes map(com.qlabs.profile.CustomAttributes attributes) {
        if (attributes == null) {
            return null;
        }
        CustomAttributes mapped = new CustomAttributes();
        mapped.setAttributes(new HashMap<String, String>(attributes.getAttributes()));
        return mapped;
    }

    /**
     * Profiles map in this direction only. Interests go into a new list, and a null
     * custom-attributes object stays null through the overload.
     */
    public Profile map(com.qlabs.profile.Profile profile) {
        if (profile == null) {
            return null;
        }
        Profile mapped = new Profile();
        mapped.setInterests(new ArrayList<String>(profile.getInterests()));
        mapped.setCustomAttributes(map(profile.getCustomAttributes()));
        return mapped;
    }
}
