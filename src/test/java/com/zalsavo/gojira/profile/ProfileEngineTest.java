/*
 * Checks that ProfileEngineImpl, fed by a ProfileNoop over the fixture's ProfileManager, turns
 * stored rules into a profile each time generation runs and tells its listeners once per profile.
 * It also checks that the profile is kept in the registry in a form that hides interest names but
 * that a new ProfileManager reads back. The second test checks that a refused rules file leaves
 * nothing stored and that external rules replace the stored ones.
 */
package com.zalsavo.gojira.profile;

import static org.junit.Assert.*;

import com.qlabs.profile.Profile;
import com.qlabs.profileengine.InvalidRuleException;
import com.qlabs.profileengine.ProfileListener;
import com.zalsavo.faar.service.profile.ProfileMapper;
import com.zalsavo.faar.service.profile.ProfileNoop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileEngineTest {
    private ProfileFixture fixture;
    private ProfileNoop profiles;
    private ProfileEngineImpl engine;
    private final List<Profile> heard = new ArrayList<Profile>();
    /**
     * Records every profile the engine reports, so the tests can count notifications.
     */
    private final ProfileListener listener = engine -> heard.add(engine.getProfile());

    @Before
    public void wire() throws Exception {
        // Order matters: the manager reports to profiles, profiles to the engine, and the engine
        // to the test's listener; generateProfile reaches the engine only through this chain.
        fixture = new ProfileFixture();
        profiles = new ProfileNoop(new ProfileMapper(), fixture.manager, fixture.denali);
        fixture.manager.setListener(profiles);
        engine = new ProfileEngineImpl(fixture.registry, profiles);
        profiles.addListener(engine);
        engine.addProfileListener(listener);
    }

    @After
    public void stop() throws Exception {
        fixture.stop();
    }

    @Test
    public void generationRunsTheRulesOverEngineDataStoresEncryptedAndTellsListeners() throws Exception {
        engine.startProfiling();
        profiles.generateProfile();
        assertNull("no rules stored", engine.getProfile());

        engine.setRulesFile(ProfileFixture.RULES);
        profiles.generateProfile();
        List<String> expected = Arrays.asList("commuter", "charges_away");
        assertEquals(expected, engine.getProfile().getInterests());
        // Two generations ran but only the second had rules, so exactly one notification is
        // expected.
        assertEquals(1, heard.size());
        // The stored profile text must not contain an interest name in plain form.
        assertFalse(fixture.registry.getString("SerranoProfile").contains("commuter"));
        assertEquals(expected, new ProfileManager(fixture.app, fixture.registry, fixture.denali).getProfile().getInterests());
    }

    @Test
    public void rulesAreValidatedBeforeTheyAreStoredAndExternalRulesTakeOver() throws Exception {
        try {
            // ">>" is no operator, so the whole file is refused.
            engine.setRulesFile("commuter: places >> 2");
            fail();
        } catch (InvalidRuleException expected) {
        }
        assertNull(fixture.registry.getRulesStream());
        engine.setRulesFile(ProfileFixture.RULES);
        engine.setExternalRulesFile("homebody: places < 5\n");
        engine.startProfiling();
        profiles.generateProfile();
        // With two places "places < 5" holds, while commuter and charges_away, which hold for the
        // stored rules, are absent, so the external rules are used instead of the stored file, not
        // alongside it.
        assertEquals(Collections.singletonList("homebody"), engine.getProfile().getInterests());
    }
}
