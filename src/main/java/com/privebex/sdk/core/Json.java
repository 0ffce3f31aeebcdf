/*
 * Wraps a JSONObject so that put can be chained and never throws: null becomes JSON null, and a
 * value that JSONObject rejects is logged and skipped.
 */
package com.privebex.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/** Small chainable builder for event and telemetry payloads. */
public final class Json {

    private Json() {}

    public static Obj object() {
        return new Obj();
    }

    public static final class Obj {
        private final JSONObject json = new JSONObject();

        public Obj put(String key, Object value) {
            try {
                // JSONObject.put with a null value removes the key, so mapping null to NULL keeps
                // the key present with a null value.
                json.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                SdkLogger.w("json put failed for " + key);
            }
            return this;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
