package com.qlabs.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The interests found by the rules, with the application's custom attributes.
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
