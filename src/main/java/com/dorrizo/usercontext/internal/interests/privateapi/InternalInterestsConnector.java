/*
 * Profile requests answer through a Callback, while custom attributes are set and read directly
 * using the connector's profile types.
 */
package com.dorrizo.usercontext.internal.interests.privateapi;

import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.protocol.profile.CustomAttributes;
import com.dorrizo.usercontext.protocol.profile.Profile;

/**
 * The interests calls of the connector.
 */
public interface InternalInterestsConnector {
    void requestProfile(Callback<Profile> callback);

    void setCustomAttributes(CustomAttributes customAttributes);

    CustomAttributes getCustomAttributes();
}
