/*
 * Tests RuleSet parsing and matching: malformed lines are refused with InvalidRuleException, and a
 * rule matches only when every condition holds against a map of fact values.
 */
package com.zalsavo.rules;

import static org.junit.Assert.*;

import com.qlabs.profileengine.InvalidRuleException;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RuleSetTest {

    /**
     * Feeds the text as UTF-8 bytes, the way a rules file arrives as a stream.
     */
    private static RuleSet load(String text) throws Exception {
        RuleSet rules = new RuleSet();
        rules.load(new ByteArrayInputStream(text.getBytes("UTF-8")));
        return rules;
    }

    @Test
    public void linesWithoutInterestOrWithABadConditionAreRefused() throws Exception {
        // In order: no interest, a blank interest, no condition, a non-number, an unknown fact, an
        // unknown operator, a trailing "and", and "or", which is not accepted.
        for (String bad : new String[] {"places >= 2", " : places >= 2", "a:", "a: places >= two",
                "a: weather = 1", "a: places => 2", "a: places >= 2 and", "a: places >= 2 or charging = 1"}) {
            try {
                load(bad);
                fail(bad);
            } catch (InvalidRuleException expected) {
            }
        }
    }

    @Test
    public void allConditionsMustHoldAndAMissingFactHoldsNone() throws Exception {
        // Comment and blank lines give no rule, leaving four rules in file order.
        RuleSet rules = load("# comment\n\nfew: places < 2\ntwo: places = 2 and charging != 1\n"
                + "many: places >= 2.5\nsocial: contacts >= 0\n");
        Map<String, Double> facts = new HashMap<String, Double>();
        facts.put(RuleSet.PLACES, 2.0);
        facts.put(RuleSet.CHARGING, 0.0);
        StringBuilder matched = new StringBuilder();
        for (RuleSet.Rule rule : rules.getRules()) {
            matched.append(rule.matches(facts) ? rule.getInterest() : "-").append(' ');
        }
        // With places 2 and charging 0, few fails (2 < 2 is false) and two holds (2 = 2 and 0 !=
        // 1). many fails (2 >= 2.5 is false), and social fails because contacts has no value, even
        // though any value would be >= 0.
        assertEquals("- two - - ", matched.toString());
    }
}
