package com.privebex.sdk.cloud;

import java.util.Collections;
import java.util.List;

/** Merge rules that cannot be read or applied; unmatched marks snapshot fields with no rule. */
public final class MergeRuleException extends Exception {

    public final boolean unmatched;
    private final List<String> fields;

    public MergeRuleException(String message) {
        super(message);
        this.unmatched = false;
        this.fields = Collections.emptyList();
    }

    public MergeRuleException(List<String> unmatchedFields) {
        super("no merge rule for " + unmatchedFields);
        this.unmatched = true;
        this.fields = unmatchedFields;
    }

    /** At most max names, comma-joined, then "+N" for the rest; "" when none. */
    public String unmatchedFields(int max) {
        StringBuilder out = new StringBuilder(String.join(",", fields.subList(0, Math.min(max, fields.size()))));
        if (fields.size() > max) out.append(",+").append(fields.size() - max);
        return out.toString();
    }
}
