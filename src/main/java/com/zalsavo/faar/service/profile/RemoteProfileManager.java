/*
 * Adds steps around the base class's gating and forwarding. A rules update runs before a refresh
 * is requested, and after the base listeners are told, an upload and a notifier call follow. The
 * upload goes through restCall to the URL built from "interests" with the user id.
 */
package com.zalsavo.faar.service.profile;

import com.qlabs.profile.Profile;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rules.HttpProcessor;
import com.zalsavo.gojira.denali.DenaliConnection;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeNotifierImpl;

import org.springframework.http.HttpMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server mode: brings the rules up to date before each generation, and sends the interests of
 * each new profile to the server (PUT user/{id}/interests) before telling the interest listeners.
 */
public class RemoteProfileManager extends AbstractProfileManager {
    private static final Logger logger = LoggerFactory.getLogger(RemoteProfileManager.class);

    private final RestCall restCall;
    private final UrlBuilder urlBuilder;
    private final ProfileMapper profileMapper;
    private final HttpProcessor rulesUpdater;
    private final UserContextInterestChangeNotifierImpl interestChangeNotifier;

    public RemoteProfileManager(RestCall restCall, UrlBuilder urlBuilder, ProfileMapper profileMapper,
                                com.zalsavo.gojira.profile.ProfileManager profileManager, HttpProcessor rulesUpdater,
                                DenaliConnection denaliConnection, UserContextInterestChangeNotifierImpl interestChangeNotifier) {
        super(profileManager);
        this.restCall = restCall;
        this.urlBuilder = urlBuilder;
        this.profileMapper = profileMapper;
        this.rulesUpdater = rulesUpdater;
        this.interestChangeNotifier = interestChangeNotifier;
    }

    @Override
    public void generateProfile() {
        if (isEnabled()) {
            // Checked here and again in super. If generation is disabled in between, the rules are
            // updated but no profile is refreshed.
            rulesUpdater.updateRules();
        }
        super.generateProfile();
    }

    @Override
    public void onProfileUpdated(com.zalsavo.gojira.profile.ProfileManager manager) {
        // The base listeners are told first, even when the profile below turns out to be null.
        super.onProfileUpdated(manager);
        Profile profile = manager.getProfile();
        if (profile == null) {
            return;
        }
        try {
            // Runs directly on the thread that delivers the update, not through a Rest*Worker. No
            // headers are passed, and the body is the interest list from ProfileMapper.
            restCall.exchange(urlBuilder.buildUrlWithUserId("interests"), HttpMethod.PUT, null,
                    profileMapper.map(profile), Void.class);
        } catch (RuntimeException e) {
            // Only runtime failures are caught. The notifier below is still told, so local
            // listeners learn of interests the server may not have received.
            logger.error("Could not send the interests", e);
        }
        interestChangeNotifier.notifyInterestsChanged(profile);
    }
}
