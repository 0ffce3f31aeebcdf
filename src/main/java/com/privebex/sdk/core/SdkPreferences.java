/*
 * Stores SDK state as key/value pairs in one private SharedPreferences file opened through the
 * application context. Each write goes through apply(), so it is visible to later reads at once
 * and reaches disk in the background. The public key constants let other SDK code share the same
 * entries. The installation id and session JSON have dedicated helpers over the same store.
 */
package com.privebex.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class SdkPreferences {

    private static final String FILE = "chsdk_store";

    public static final String KEY_INSTALLATION_ID = "installation_id";
    public static final String KEY_SESSION_JSON = "session_json";

    public static final String KEY_CONSENT_POLICY_SET = "consent_policy_set";
    public static final String KEY_CONSENT_TIME = "consent_time";

    public static final String KEY_LAST_REMOTE_SNAPSHOT = "last_remote_snapshot";
    public static final String KEY_LAST_REDEEM_RESULT = "last_redeem_result";

    public static final String KEY_CLOUD_DIRTY = "cloud_dirty";
    public static final String KEY_CLOUD_DIRTY_REASON = "cloud_dirty_reason";

    public static final String KEY_TELEMETRY_STOPPED = "telemetry_delivery_stopped";

    private final SharedPreferences prefs;

    public SdkPreferences(Context context) {
        // The application context is used so this object never holds on to an Activity or other
        // short-lived context.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns defaultValue when the key was never written or has been removed.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Synchronized so two first calls on the same instance cannot each generate and store a
     * different id. A stored empty string counts as missing and is replaced with a new random
     * UUID.
     */
    public synchronized String getOrCreateInstallationId() {
        String id = prefs.getString(KEY_INSTALLATION_ID, null);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        id = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
        SdkLogger.i("installation id generated");
        return id;
    }

    /**
     * The session is kept as an opaque string. loadSession returns null when nothing was saved or
     * after clearSession.
     */
    public void saveSession(String sessionJson) {
        prefs.edit().putString(KEY_SESSION_JSON, sessionJson).apply();
    }

    public String loadSession() {
        return prefs.getString(KEY_SESSION_JSON, null);
    }

    public void clearSession() {
        prefs.edit().remove(KEY_SESSION_JSON).apply();
    }
}
