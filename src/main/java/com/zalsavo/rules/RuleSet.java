/*
 * Parses rules text into an ordered list of rules, each an interest name plus conditions that must
 * all hold. load reads line by line and skips blank and comment lines. It turns each remaining
 * line into a Rule through parse and the CONDITION pattern. A bad line aborts the load with an
 * InvalidRuleException naming its line number. Rule.matches then checks a fact map, and
 * Condition.holds compares one fact value against one number.
 */
package com.zalsavo.rules;

import com.qlabs.profileengine.InvalidRuleException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rules that turn the context engine's data into interests.
 * <p/>
 * Format: UTF-8 text, one rule per line; blank lines and lines starting with '#' are skipped.
 * <pre>
 * interest: fact op number [and fact op number ...]
 * </pre>
 * op is one of &lt; &lt;= = != &gt;= &gt;. The facts are read from the context engine's plugins:
 * places (points of interest), charging_places (points of interest where the device gets charged),
 * bluetooth_devices (Bluetooth devices connected to), contacts (contacts interacted with); and
 * charging (1 while the device is plugged in, else 0). A rule puts its interest in the profile when
 * all its conditions hold; a fact that could not be read holds no condition. Example:
 * <pre>
 * commuter: places >= 2 and bluetooth_devices >= 1
 * </pre>
 * The same text is what the server sends at its rules endpoint.
 */
public class RuleSet {

    public static final String PLACES = "places";
    public static final String CHARGING_PLACES = "charging_places";
    public static final String BLUETOOTH_DEVICES = "bluetooth_devices";
    public static final String CONTACTS = "contacts";
    public static final String CHARGING = "charging";

    /**
     * Only these names may appear in a condition; any other word fails parsing.
     */
    private static final List<String> FACTS = Arrays.asList(PLACES, CHARGING_PLACES, BLUETOOTH_DEVICES, CONTACTS, CHARGING);

    /**
     * The groups are fact name, operator and number. The number is an optional minus sign, digits
     * and an optional fraction, so "2.", ".5" and "1e3" are rejected. Example: "places >= 2" gives
     * places, >= and 2.
     */
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(<=|>=|!=|<|>|=)\\s*(-?\\d+(?:\\.\\d+)?)");

    /**
     * Each load appends to this list, and rules from earlier loads stay.
     */
    private final List<Rule> rules = new ArrayList<Rule>();

    /**
     * Reads the stream to its end and closes it.
     */
    public void load(InputStream in) throws IOException, InvalidRuleException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                // The count includes blank and comment lines, so error messages give the line's
                // position in the file.
                number++;
                // Trimming first means an indented "#" line is still a comment.
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    rules.add(parse(line, number));
                }
            }
        } finally {
            reader.close();
        }
    }

    public List<Rule> getRules() {
        // The held list itself is returned, not a copy.
        return rules;
    }

    private static Rule parse(String line, int number) throws InvalidRuleException {
        int colon = line.indexOf(':');
        // colon <= 0 catches both a missing colon and a colon at the start; the trim check catches
        // an interest made only of spaces. Only the first colon separates; later colons end up in
        // the conditions and fail there.
        if (colon <= 0 || line.substring(0, colon).trim().length() == 0) {
            throw new InvalidRuleException("Line " + number + " has no interest: " + line);
        }
        List<Condition> conditions = new ArrayList<Condition>();
        // Conditions are split on "and" with whitespace on both sides. Empty condition text gives
        // one empty part, which fails the match, so every rule has at least one condition.
        for (String part : line.substring(colon + 1).trim().split("\\s+and\\s+")) {
            Matcher matcher = CONDITION.matcher(part.trim());
            if (!matcher.matches() || !FACTS.contains(matcher.group(1))) {
                throw new InvalidRuleException("Line " + number + " has an invalid condition: " + part);
            }
            conditions.add(new Condition(matcher.group(1), matcher.group(2), Double.parseDouble(matcher.group(3))));
        }
        return new Rule(line.substring(0, colon).trim(), conditions);
    }

    public static final class Rule {
        private final String interest;
        private final List<Condition> conditions;

        Rule(String interest, List<Condition> conditions) {
            this.interest = interest;
            this.conditions = conditions;
        }

        public String getInterest() {
            return interest;
        }

        /**
         * @param facts the values by fact name; a missing fact fails its condition
         */
        public boolean matches(Map<String, Double> facts) {
            for (Condition condition : conditions) {
                // Stops at the first failing condition; a fact missing from the map gives null and
                // fails.
                if (!condition.holds(facts.get(condition.fact))) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class Condition {
        private final String fact;
        private final String op;
        private final double value;

        Condition(String fact, String op, double value) {
            this.fact = fact;
            this.op = op;
            this.value = value;
        }

        boolean holds(Double actual) {
            if (actual == null) {
                return false;
            }
            // Double.compare gives a negative, zero or positive result. Example: actual 3 and
            // value 2 with ">=" give a positive result, so the condition holds.
            int compared = Double.compare(actual, value);
            if ("<".equals(op)) {
                return compared < 0;
            } else if ("<=".equals(op)) {
                return compared <= 0;
            } else if ("=".equals(op)) {
                return compared == 0;
            } else if ("!=".equals(op)) {
                return compared != 0;
            } else if (">=".equals(op)) {
                return compared >= 0;
            }
            // parse admits only the six operators, so reaching here means ">".
            return compared > 0;
        }
    }
}
