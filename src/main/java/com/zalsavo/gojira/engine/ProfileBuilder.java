/*
 * Turns the context engine's numeric facts into a profile of interests. build fetches a fresh fact
 * map from the adapter and adds the charging fact when a power state was supplied. It then tests
 * every rule in list order and collects each matching rule's interest once.
 */
package com.zalsavo.gojira.engine;

import com.qlabs.profile.Profile;
import com.zalsavo.gojira.engine.exception.ProfileNotCreatedException;
import com.zalsavo.gojira.engine.source.denali.DenaliAdapter;
import com.zalsavo.gojira.profile.PowerState;
import com.zalsavo.rules.RuleSet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the rules over the context engine's facts and the power state.
 */
public class ProfileBuilder {
    private static final Logger logger = LoggerFactory.getLogger(ProfileBuilder.class);

    private final DenaliAdapter source;
    private final RuleSet rules;
    private final PowerState powerState;

    public ProfileBuilder(DenaliAdapter source, RuleSet rules, PowerState powerState) {
        this.source = source;
        this.rules = rules;
        this.powerState = powerState;
    }

    /**
     * @return a profile holding the interest of every rule that matches
     * @throws ProfileNotCreatedException if the context engine gives no facts at all
     */
    public Profile build() throws ProfileNotCreatedException {
        Map<String, Double> facts = source.getFacts();
        // The check runs before the charging fact is added, so charging alone never yields a
        // profile.
        if (facts.isEmpty()) {
            throw new ProfileNotCreatedException("The context engine has no data");
        }
        // Without a power state there is no charging fact, and any condition on charging fails.
        if (powerState != null) {
            facts.put(RuleSet.CHARGING, powerState.isCharging() ? 1.0 : 0.0);
        }

        Profile profile = new Profile();
        for (RuleSet.Rule rule : rules.getRules()) {
            // Several rules may name the same interest; the contains check keeps it once. For
            // example, facts places=3 and bluetooth_devices=0 fail "places >= 2 and
            // bluetooth_devices >= 1".
            if (rule.matches(facts) && !profile.getInterests().contains(rule.getInterest())) {
                profile.getInterests().add(rule.getInterest());
            }
        }
        logger.debug("Interests: {}", profile.getInterests());
        return profile;
    }
}
