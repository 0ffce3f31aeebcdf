/*
 * Mutable holder of settings whose field initialisers are the defaults that DirectConfigParser
 * keeps when a key is absent, so changing an initialiser here changes the default behaviour.
 */
package com.privebex.sdk.config;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Settings shared by every backend; DirectConfigParser fills them from the init JSON. */
public class CommonSdkConfig {
    public String clientId;
    public String locale;
    public String uiThemeAsset;
    public String uiStringsOverrideAsset;
    public boolean requireAgreementCheckbox;
    public String termsVersion = "1";
    public String termsUrl = "";
    public String privacyUrl = "";
    public List<String> products = new ArrayList<>();
    public String cloudSaveDataKey = "save";
    /**
     * 3000 ms is a three-second debounce.
     */
    public long cloudSaveDebounceMillis = 3000;
    /**
     * 262144 bytes is 256 KiB.
     */
    public int cloudSaveMaxBytes = 262144;
    public JSONObject cloudSaveMergeRules = new JSONObject();
    public int recoveryMaxRetries = 3;
    /**
     * 30000 ms is 30 seconds between retries.
     */
    public long recoveryRetryIntervalMs = 30000;

    public long cloudSaveDebounceMillis() {
        return cloudSaveDebounceMillis;
    }
}
