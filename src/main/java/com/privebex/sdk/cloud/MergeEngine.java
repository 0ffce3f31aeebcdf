/*
 * Merges two JSON object snapshots into one. merge parses both texts, takes the sorted union of
 * their top-level keys, checks that each key has a rule, and then builds the output by calling
 * mergeField once per key. mergeField picks a value by rule name and hands any other rule to the
 * host callback, and json turns a value back into JSON text for that callback. Warnings from every
 * merge collect in one list owned by the engine, which grows across calls unless the caller clears
 * the list returned by getWarnings.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.MergeCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Merges a local and a remote snapshot field by field under the parsed rules. */
public final class MergeEngine {

    private final MergeCallback callback;
    /**
     * getWarnings returns this live list, so a caller holding it also sees warnings added by later
     * merges.
     */
    private final List<String> warnings = new ArrayList<>();

    public MergeEngine(MergeCallback callback) {
        this.callback = callback;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public String merge(String local, String remote, MergeRulesParser.ParsedRules rules) throws MergeRuleException {
        try {
            JSONObject l = new JSONObject(local);
            JSONObject r = new JSONObject(remote);
            // The TreeSet sorts the keys and keeps a key found on both sides only once, so the
            // output and the unmatched list come in name order; local {b, a} and remote {a, c}
            // give a, b, c.
            Set<String> fields = new TreeSet<>();
            for (Iterator<String> it = l.keys(); it.hasNext(); ) fields.add(it.next());
            for (Iterator<String> it = r.keys(); it.hasNext(); ) fields.add(it.next());
            // Every field needs a rule; all unlisted names are reported together.
            List<String> unmatched = new ArrayList<>();
            for (String f : fields) {
                if (rules.ruleFor(f) == null) unmatched.add(f);
            }
            // Nothing is merged while any field lacks a rule, and the exception carries the names
            // with its unmatched flag set.
            if (!unmatched.isEmpty()) throw new MergeRuleException(unmatched);
            JSONObject out = new JSONObject();
            for (String f : fields) {
                // opt gives null for a key missing on that side, which mergeField reads as absent;
                // an explicit JSON null arrives as JSONObject.NULL, which counts as present.
                out.put(f, mergeField(f, rules.ruleFor(f), l.opt(f), r.opt(f)));
            }
            return out.toString();
        } catch (JSONException e) {
            throw new MergeRuleException("merge failed: " + e.getMessage());
        }
    }

    private Object mergeField(String field, String rule, Object l, Object r) throws MergeRuleException, JSONException {
        // A field on one side only keeps that side's value, except under "custom".
        switch (rule) {
            case "local":
                return l != null ? l : r;
            case "remote":
                return r != null ? r : l;
            case "max":
                if (l == null || r == null) return l != null ? l : r;
                if (l instanceof Number && r instanceof Number) {
                    // Both numbers are compared as doubles, so ints and doubles can mix: local 5
                    // and remote 7.5 give 7.5. On a tie the local value wins.
                    return ((Number) r).doubleValue() > ((Number) l).doubleValue() ? r : l;
                }
                // A non-number on either side only records a warning and keeps the local value; no
                // exception is thrown.
                warnings.add("max on non-number field " + field + ", kept local");
                return l;
            // The parser admits only "custom" beyond the three cases above, but any other rule
            // string would also land here.
            default:
                if (callback == null) throw new MergeRuleException("custom rule for " + field + " without a merge callback");
                // The callback gets each side as JSON text, with "null" for a side that lacks the
                // field, and must return JSON text. nextValue also accepts a bare value such as 42
                // or "x", not only objects.
                String merged = callback.merge(field, json(l), json(r));
                return new JSONTokener(merged).nextValue();
        }
    }

    /**
     * Strings are quoted and escaped so the result is valid JSON, so ab becomes "ab". Other values
     * rely on toString, which gives JSON text for JSONObject, JSONArray, JSONObject.NULL, numbers
     * and booleans.
     */
    private static String json(Object value) {
        if (value == null) return "null";
        return value instanceof String ? JSONObject.quote((String) value) : value.toString();
    }
}
