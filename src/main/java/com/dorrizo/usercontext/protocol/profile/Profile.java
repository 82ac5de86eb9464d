package com.dorrizo.usercontext.protocol.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's interests and the application's custom attributes.
 */
public class Profile {

    private List<String> interests = new ArrayList<String>();

    private CustomAttributes customAttributes;

    public List<String> getInterests() {
        return interests;
    }

    public void setInterests(List<String> interests) {
        this.interests = interests;
    }

    public CustomAttributes getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(CustomAttributes customAttributes) {
        this.customAttributes = customAttributes;
    }
}
