/*
 * Checks end to end that custom attributes set through the interests connector are stored in the
 * device registry without their plain value. It also checks that they read back intact and are
 * copied into the next generated profile. A ProfileNoop over the fixture's manager and denali
 * objects acts as the profile processor. A dynamic proxy serves it and a notifier as the
 * connector's service component.
 */
package com.dorrizo.usercontext.internal.interests;

import static org.junit.Assert.*;

import com.zalsavo.faar.service.ServiceComponent;
import com.zalsavo.faar.service.profile.ProfileMapper;
import com.zalsavo.faar.service.profile.ProfileNoop;
import com.zalsavo.gojira.profile.ProfileFixture;
import com.dorrizo.usercontext.connector.mapper.privateapi.RemoteProfileMapper;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeNotifierImpl;
import com.dorrizo.usercontext.protocol.profile.CustomAttributes;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterestsConnectorTest {

    @Test
    public void customAttributesAreStoredEncryptedReadBackAndPartOfTheNextProfile() throws Exception {
        ProfileFixture fixture = new ProfileFixture();
        try {
            ProfileNoop profiles = new ProfileNoop(new ProfileMapper(), fixture.manager, fixture.denali);
            fixture.manager.setListener(profiles);
            UserContextInterestChangeNotifierImpl notifier = new UserContextInterestChangeNotifierImpl();
            // Only the two processors the connector takes from the service.
            ServiceComponent services = (ServiceComponent) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ServiceComponent.class},
                    (proxy, method, args) -> method.getName().equals("getProfileProcessor") ? profiles : notifier);
            // null and an empty profile callback fill the remaining constructor arguments.
            InterestsConnectorImpl connector = new InterestsConnectorImpl(services, null, new RemoteProfileMapper(),
                    profile -> { });
            CustomAttributes attributes = new CustomAttributes();
            attributes.getAttributes().put("tier", "gold");
            connector.setCustomAttributes(attributes);

            // The raw stored string must not contain the plain value. getString returns null for a
            // missing key, so this line also fails if nothing was stored.
            assertFalse(fixture.registry.getString("SerranoCustom").contains("gold"));
            assertEquals("gold", connector.getCustomAttributes().getAttributes().get("tier"));
            // The rules text goes through the registry, which validates it before writing, ahead
            // of profile generation.
            fixture.registry.setRules(ProfileFixture.RULES);
            profiles.enable();
            profiles.generateProfile();
            assertEquals("gold", profiles.getProfileData().getCustomAttributes().getAttributes().get("tier"));
        } finally {
            // Stops the fixture even when an assertion fails.
            fixture.stop();
        }
    }
}
