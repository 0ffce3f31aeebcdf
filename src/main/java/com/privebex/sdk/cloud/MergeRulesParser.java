/*
 * Validates a JSON object of field-to-rule pairs and wraps it in ParsedRules, which MergeEngine
 * then asks for one field at a time. parse rejects the whole object at the first value that is not
 * one of the four rule names.
 */
package com.privebex.sdk.cloud;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Reads the config's cloudSaveMergeRules: field -> "local", "remote", "max" or "custom". */
public final class MergeRulesParser {

    private static final List<String> RULES = Arrays.asList("local", "remote", "max", "custom");

    private MergeRulesParser() {}

    public static final class ParsedRules {
        private final Map<String, String> rules;

        ParsedRules(Map<String, String> rules) {
            this.rules = rules;
        }

        /** The field's rule, or null when the field is not listed. */
        public String ruleFor(String field) {
            return rules.get(field);
        }
    }

    public static ParsedRules parse(JSONObject json) throws MergeRuleException {
        Map<String, String> rules = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String field = it.next();
            String rule = json.optString(field);
            // optString turns a non-string value into its text, so a number or boolean fails here
            // as well. Matching is case-sensitive, so "Local" is rejected.
            if (!RULES.contains(rule)) {
                throw new MergeRuleException("unknown merge rule for " + field + ": " + rule);
            }
            rules.put(field, rule);
        }
        return new ParsedRules(rules);
    }
}
