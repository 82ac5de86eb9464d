/*
 * Exposes the user's profile and custom attributes on top of the shared connector base. The
 * constructor subscribes the given interest listener to the processor factory's interest change
 * notifier. Profile reads go through a request object that the request factory builds, and only
 * after authentication succeeds. Custom attributes are converted by the profile mapper between the
 * API type and the core profile type, then passed straight to the profile manager, or read back
 * from it.
 */
package com.dorrizo.usercontext.internal.interests;

import com.zalsavo.faar.service.ServiceComponent;
import com.zalsavo.faar.service.profile.ProfileManager;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.connector.mapper.privateapi.RemoteProfileMapper;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeListener;
import com.dorrizo.usercontext.internal.interests.privateapi.InternalInterestsConnector;
import com.dorrizo.usercontext.privateapi.InternalContextConnector;
import com.dorrizo.usercontext.privateapi.RequestFactory;
import com.dorrizo.usercontext.protocol.profile.CustomAttributes;
import com.dorrizo.usercontext.protocol.profile.Profile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterestsConnectorImpl extends InternalContextConnector implements InternalInterestsConnector {

    private final static Logger LOG = LoggerFactory.getLogger(InterestsConnectorImpl.class);
    private ProfileManager profileManager;
    private RemoteProfileMapper profileMapper;

    public InterestsConnectorImpl(ServiceComponent processorFactory, RequestFactory requestFactory,
                                  RemoteProfileMapper profileMapper,
                                  UserContextInterestChangeListener userContextInterestsListener) {
        super(processorFactory, requestFactory);
        this.profileMapper = profileMapper;
        // The profile processor is cached here for the two custom attribute methods, while
        // requestProfile fetches it again from the factory for each request.
        this.profileManager = processorFactory.getProfileProcessor();
        getProcessorFactory().getInterestChangeNotifier().addListener(userContextInterestsListener);
    }

    @Override
    public void requestProfile(final Callback<Profile> userContextCallback) {
        LOG.trace("Call getProfile");
        // When the user cache is not authenticated, authenticate has already sent the failure to
        // the callback, so no request is built.
        if (authenticate(userContextCallback)) {
            getRequestFactory()
                    .getProfileRequest(getProcessorFactory().getInterestsProcessor(), getProcessorFactory().getProfileProcessor())
                    .execute(userContextCallback);
        }
    }

    @Override
    public void setCustomAttributes(CustomAttributes userContextCustomAttributes) {
        // Neither custom attribute method checks authentication, unlike requestProfile.
        com.qlabs.profile.CustomAttributes attributes = profileMapper.map(userContextCustomAttributes);
        profileManager.setCustomAttributes(attributes);
    }

    @Override
    public CustomAttributes getCustomAttributes() {
        com.qlabs.profile.CustomAttributes attributes = profileManager.getCustomAttributes();
        return profileMapper.map(attributes);
    }
}
