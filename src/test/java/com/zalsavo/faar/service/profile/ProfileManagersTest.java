/*
 * Tests profile generation in both modes. In server mode, RemoteProfileManager uses rules
 * downloaded from the fake server and builds interests only once the enabler is both runnable and
 * permitted. It then sends the interests to the server and tells interest listeners, and it
 * forgets everything when the user is deleted. In client-only mode, ProfileNoop is switched on
 * only through the enabler's stored preference and permission state.
 */
package com.zalsavo.faar.service.profile;

import static com.zalsavo.faar.service.user.ServerUser.await;
import static org.junit.Assert.*;

import backend.BackendRule;

import com.qlabs.clientonly.enablers.ClientOnlyInterestsEnabler;
import com.qlabs.profile.Profile;
import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.service.profile.privateapi.GimbalInterestsEnabler;
import com.zalsavo.faar.service.rest.privateapi.FaarHttpClientFactory;
import com.zalsavo.faar.service.rules.RulesDownloader;
import com.zalsavo.faar.service.rules.RulesUpdater;
import com.zalsavo.faar.service.user.ServerUser;
import com.zalsavo.faar.service.user.privateapi.UserCredentialsImpl;
import com.zalsavo.faar.service.util.FaarPreferences;
import com.zalsavo.gojira.profile.ProfileFixture;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeListener;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeNotifierImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagersTest {
    @Rule
    public final BackendRule backend = new BackendRule();

    private ProfileFixture fixture;

    @Before
    public void start() throws Exception {
        // A new fixture for each test, stopped again after it.
        fixture = new ProfileFixture();
    }

    @After
    public void stop() throws Exception {
        fixture.stop();
    }

    @Test
    public void serverModeUpdatesRulesSendsInterestsTellsListenersAndClearsOnUserDeletion() throws Exception {
        ServerUser serverUser = new ServerUser();
        await((ServerUser.Outcome<User> cb) -> serverUser.service.register(cb));
        // The server serves the fixture rules under the etag "v1".
        backend.server().setRules(ProfileFixture.RULES, "v1");
        URI base = URI.create(serverUser.baseUrl);
        // HTTP client aimed at the fake server's host and port, with empty credentials.
        RulesUpdater rules = new RulesUpdater(fixture.app, fixture.registry, new RulesDownloader(new FaarHttpClientFactory(base.getHost(),
                base.getPort(), new UserCredentialsImpl(serverUser.cache, "", "")).getHttpClient()), serverUser.urls, fixture.deviceInfo);
        UserContextInterestChangeNotifierImpl notifier = new UserContextInterestChangeNotifierImpl();
        List<Profile> told = new ArrayList<Profile>();
        UserContextInterestChangeListener listener = told::add;
        notifier.addListener(listener);
        RemoteProfileManager profiles = new RemoteProfileManager(serverUser.restCall, serverUser.urls, new ProfileMapper(), fixture.manager,
                rules, fixture.denali, notifier);
        // Lets the profile manager report generated profiles back to RemoteProfileManager.
        fixture.manager.setListener(profiles);
        GimbalInterestsEnabler interests = new GimbalInterestsEnabler(new FaarPreferences(fixture.app, false), profiles,
                serverUser.service);

        // Being runnable alone yields no profile; permission is needed as well, as the asserts
        // that follow show.
        interests.setRunnable(true);
        profiles.generateProfile();
        assertNull("not permitted yet", profiles.getProfileData());
        interests.setPermissionState(true);
        profiles.generateProfile();

        // The rules download stored the server's etag.
        assertEquals("v1", fixture.deviceInfo.getEtag());
        List<String> expected = Arrays.asList("commuter", "charges_away");
        assertEquals(expected, profiles.getProfileData().getInterests());
        // The interests reach the server as a JSON array, in the same order.
        assertEquals("[\"commuter\",\"charges_away\"]", backend.server().getUsers().get(0).get("interests").toString());
        assertEquals(expected, told.get(0).getInterests());

        // Unregistering turns generation off, drops the profile data and removes the stored
        // "SerranoProfile" entry.
        await((ServerUser.Outcome<Void> cb) -> serverUser.service.unregister(cb));
        assertFalse(profiles.isEnabled());
        assertNull(profiles.getProfileData());
        assertNull(fixture.registry.getString("SerranoProfile"));
    }

    @Test
    public void clientOnlyInterestsFollowTheirPreferenceAndPermission() {
        ProfileNoop profiles = new ProfileNoop(new ProfileMapper(), fixture.manager, fixture.denali);
        ClientOnlyInterestsEnabler interests = new ClientOnlyInterestsEnabler(new FaarPreferences(fixture.app, true), profiles);
        // Enabling while not runnable leaves generation off, and being runnable without permission
        // does too.
        interests.enable();
        assertFalse(profiles.isEnabled());
        interests.setRunnable(true);
        interests.setPermissionState(false);
        assertFalse(profiles.isEnabled());
        // As at the next start-up: the stored preference turns generation on.
        new ClientOnlyInterestsEnabler(new FaarPreferences(fixture.app, true), profiles).enable();
        assertTrue(profiles.isEnabled());
    }
}
