/*
 * Turns the host's init JSON text into a DirectSdkConfig and throws SdkInitException with code
 * CONFIG_INVALID when the text is not a JSON object or lacks clientId or apiBaseUrl. Each optional
 * key is read with an opt getter whose fallback is the field's current default. A wrong-typed
 * optional value therefore falls back quietly instead of failing the parse.
 */
package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirectConfigParser {

    private DirectConfigParser() {}

    /** clientId and apiBaseUrl are required; every other key keeps its default when absent. */
    public static DirectSdkConfig parse(String configJson) {
        JSONObject json;
        try {
            // A null text becomes "", so it fails as a JSON parse error and not as a
            // NullPointerException.
            json = new JSONObject(configJson == null ? "" : configJson);
        } catch (JSONException e) {
            throw new SdkInitException("CONFIG_INVALID", "config is not a JSON object");
        }
        DirectSdkConfig config = new DirectSdkConfig();
        config.clientId = json.optString("clientId", "");
        config.apiBaseUrl = json.optString("apiBaseUrl", "");
        // optString gives "" for an absent key, so an empty value counts the same as a missing
        // one.
        if (config.clientId.isEmpty() || config.apiBaseUrl.isEmpty()) {
            throw new SdkInitException("CONFIG_INVALID", "clientId and apiBaseUrl are required");
        }
        config.locale = optNullable(json, "locale");
        config.uiThemeAsset = optNullable(json, "uiThemeAsset");
        config.uiStringsOverrideAsset = optNullable(json, "uiStringsOverrideAsset");
        config.requireAgreementCheckbox = json.optBoolean("requireAgreementCheckbox", false);
        config.termsVersion = json.optString("termsVersion", config.termsVersion);
        config.termsUrl = json.optString("termsUrl", config.termsUrl);
        config.privacyUrl = json.optString("privacyUrl", config.privacyUrl);
        JSONArray products = json.optJSONArray("products");
        // A missing key or a non-array value leaves the list empty.
        for (int i = 0; products != null && i < products.length(); i++) {
            config.products.add(products.optString(i));
        }
        config.cloudSaveDataKey = json.optString("cloudSaveDataKey", config.cloudSaveDataKey);
        config.cloudSaveDebounceMillis = json.optLong("cloudSaveDebounceMillis", config.cloudSaveDebounceMillis);
        config.cloudSaveMaxBytes = json.optInt("cloudSaveMaxBytes", config.cloudSaveMaxBytes);
        JSONObject rules = json.optJSONObject("cloudSaveMergeRules");
        // A non-object value is ignored and the empty default stays; the rule names are not
        // checked here but later by MergeRulesParser.
        if (rules != null) config.cloudSaveMergeRules = rules;
        config.recoveryMaxRetries = json.optInt("recoveryMaxRetries", config.recoveryMaxRetries);
        config.recoveryRetryIntervalMs = json.optLong("recoveryRetryIntervalMs", config.recoveryRetryIntervalMs);
        return config;
    }

    private static String optNullable(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so either gives
        // null and not "".
        return json.isNull(key) ? null : json.optString(key);
    }
}
