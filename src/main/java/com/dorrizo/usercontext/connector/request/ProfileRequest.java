/*
 * Gates on InterestsProcessor's profiling permission rather than on location. It then reads the
 * profile data from ProfileManager and converts it with a RemoteProfileMapper before returning it
 * in the same call.
 */
package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.service.profile.ProfileManager;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.connector.mapper.privateapi.RemoteProfileMapper;
import com.dorrizo.usercontext.protocol.ContextConnectorError;
import com.dorrizo.usercontext.protocol.profile.Profile;

/**
 * Hands out the user's current profile while profiling is allowed.
 */
public class ProfileRequest {
    private final InterestsProcessor interestsProcessor;
    private final ProfileManager profileManager;
    private final RemoteProfileMapper profileMapper = new RemoteProfileMapper();

    public ProfileRequest(InterestsProcessor interestsProcessor, ProfileManager profileManager) {
        this.interestsProcessor = interestsProcessor;
        this.profileManager = profileManager;
    }

    public void execute(Callback<Profile> callback) {
        // A denied check reports the same not-enabled error as the place requests do.
        if (!interestsProcessor.isProfilingAllowed()) {
            callback.failure(ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorCode(), ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorMessage());
            return;
        }
        // A null profile from ProfileManager reaches the callback as success(null), not as a
        // failure.
        callback.success(profileMapper.map(profileManager.getProfileData()));
    }
}
