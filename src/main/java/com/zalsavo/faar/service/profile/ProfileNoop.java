/*
 * Adds nothing to AbstractProfileManager. Gating, generation and listener forwarding all come from
 * the base class, which receives only profileManager.
 */
package com.zalsavo.faar.service.profile;

import com.zalsavo.gojira.denali.DenaliConnection;

/**
 * Client-only mode: the profile is built and kept on the device only.
 */
public class ProfileNoop extends AbstractProfileManager {

    public ProfileNoop(ProfileMapper profileMapper, com.zalsavo.gojira.profile.ProfileManager profileManager,
                       DenaliConnection denaliConnection) {
        super(profileManager);
    }
}
