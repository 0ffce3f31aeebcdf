/*
 * Loads and saves cloud data through the game-center server, with the request and the callback
 * both on the io thread. Both first check the signed-in supplier and fail without sending a
 * request when it returns false. load turns a server reply into one of four statuses. save sends
 * the key and data along with a SHA-256 checksum of the payload.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.direct.DirectHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Cloud saves through the game-center server; callbacks come on the io thread. */
public final class DirectCloudSaveRoute implements CloudSaveRoute {

    private final DirectSdkConfig config;
    private final DirectHttpClient client;
    private final BooleanSupplier signedIn;

    public DirectCloudSaveRoute(DirectSdkConfig config, DirectHttpClient client, BooleanSupplier signedIn) {
        this.config = config;
        this.client = client;
        this.signedIn = signedIn;
    }

    @Override
    public void load(final String key, final LoadCallback callback) {
        MainThreadExecutor.io(() -> {
            // Sign-in is checked on the io thread when the call runs; when signed out the result
            // is not retryable.
            if (!signedIn.getAsBoolean()) {
                callback.onResult("ERROR", null, null, "NOT_SIGNED_IN", false);
                return;
            }
            // The key is URL-encoded as UTF-8, so any characters can be used in it.
            DirectHttpClient.Response r = client.get("/gamedata/load?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
            if (r.ok()) {
                // Missing data becomes "{}", and a missing checksum becomes "".
                callback.onResult("OK", r.body.optString("data", "{}"), r.body.optString("checksum"), "", false);
            } else if (r.status == 404) {
                // A 404 means no save exists yet, which is not retried.
                callback.onResult("NOT_FOUND", null, null, r.errorCode, false);
            } else if ("NETWORK_TIMEOUT".equals(r.errorCode)) {
                // The server may hold data we could not read, so local data must not overwrite it.
                callback.onResult("LOAD_UNCERTAIN", null, null, r.errorCode, true);
            } else {
                // Other errors pass on the server's retryable flag as it is.
                callback.onResult("ERROR", null, null, r.errorCode, r.retryable);
            }
        });
    }

    @Override
    public void save(final String key, final String payload, final SaveCallback callback) {
        MainThreadExecutor.io(() -> {
            if (!signedIn.getAsBoolean()) {
                callback.onResult(false, "NOT_SIGNED_IN", false);
                return;
            }
            DirectHttpClient.Response r;
            try {
                // The checksum is taken over the exact payload text that is sent.
                r = client.post("/gamedata/save", new JSONObject().put("key", key).put("data", payload)
                        .put("checksum", TransactionKeys.sha256Hex(payload)));
            } catch (JSONException e) {
                // The checked JSONException is rethrown unchecked on the io thread, and the
                // callback is then never called.
                throw new IllegalStateException(e);
            }
            callback.onResult(r.ok(), r.errorCode, r.retryable);
        });
    }
}
