/*
 * Keeps the session as a single JSON string in SdkPreferences; save overwrites the whole string,
 * and every getter loads and parses it again, so reads always reflect the latest save or clear.
 * Missing, empty or unparsable data reads as signed out, with null fields.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.core.SdkPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** The game-center session {jwt, userId, displayName, expiresAt (epoch s)}, kept in prefs. */
public final class DirectSessionStore {

    private final SdkPreferences prefs;

    public DirectSessionStore(SdkPreferences prefs) {
        this.prefs = prefs;
    }

    public void save(String jwt, String userId, String displayName, long expiresAt) {
        try {
            prefs.saveSession(new JSONObject()
                    .put("jwt", jwt)
                    .put("userId", userId)
                    .put("displayName", displayName)
                    .put("expiresAt", expiresAt)
                    .toString());
        } catch (JSONException e) {
            // put declares the checked JSONException; it is rethrown unchecked so callers don't
            // have to handle it.
            throw new IllegalStateException(e);
        }
    }

    public String getDirectJwt() {
        // Returns the token even after expiresAt has passed; only isSignedIn checks expiry.
        return field("jwt");
    }

    public boolean isSignedIn(long nowSec) {
        JSONObject session = session();
        // A missing expiresAt reads as 0, so the user counts as signed out. An expiry equal to now
        // also counts as expired: expiresAt 1000 with nowSec 1000 gives false.
        return session != null && !session.optString("jwt").isEmpty()
                && session.optLong("expiresAt") > nowSec;
    }

    public String getUserId() {
        return field("userId");
    }

    public String getDisplayName() {
        return field("displayName");
    }

    public void clear() {
        prefs.clearSession();
    }

    private String field(String key) {
        JSONObject session = session();
        String value = session == null ? "" : session.optString(key);
        // An empty string and an absent key both map to null.
        return value.isEmpty() ? null : value;
    }

    private JSONObject session() {
        String json = prefs.loadSession();
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
