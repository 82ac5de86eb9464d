/*
 * Copies profile.getInterests() into a new list, so the list sent is independent of the profile.
 */
package com.zalsavo.faar.service.profile;

import com.qlabs.profile.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the profile to what the server is sent: its interests only.
 */
public class ProfileMapper {

    public List<String> map(Profile profile) {
        return new ArrayList<String>(profile.getInterests());
    }
}
