/*
 * Wraps DirectHttpClient with one method per game-center endpoint; each builds a JSON body and
 * returns the client's Response unchanged. The session store is shared with the client, and
 * loginWithGoogle is the only method here that writes to it.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.config.DirectSdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One synchronous call per game-center endpoint; run on MainThreadExecutor.io. */
public final class DirectBusinessGateway {

    private final DirectHttpClient client;
    private final DirectSessionStore session;

    public DirectBusinessGateway(DirectSdkConfig config, DirectSessionStore session) {
        this.session = session;
        this.client = new DirectHttpClient(config, session);
    }

    public DirectHttpClient client() {
        return client;
    }

    public DirectHttpClient.Response ping() {
        // ConnectivityMonitor uses only ok() of this response to set the server status.
        return client.get("/ping");
    }

    /** Saves the session when the server accepts the token. */
    public DirectHttpClient.Response loginWithGoogle(String idToken, String installationId, String accountName) {
        DirectHttpClient.Response r = client.post("/auth/google",
                body("idToken", idToken, "installationId", installationId, "accountName", accountName));
        if (r.ok()) {
            // optString and optLong fall back to "" and 0, so a missing field in a successful
            // response is saved as that empty value.
            session.save(r.body.optString("jwt"), r.body.optString("userId"),
                    r.body.optString("displayName"), r.body.optLong("expiresAt"));
        }
        return r;
    }

    public DirectHttpClient.Response createOrder(String productId) {
        return client.post("/order/create", body("productId", productId));
    }

    public DirectHttpClient.Response verifyOrder(String orderNo, String productId, String purchaseToken, String orderId) {
        return client.post("/order/verify", body("orderNo", orderNo, "productId", productId,
                "purchaseToken", purchaseToken, "orderId", orderId));
    }

    public DirectHttpClient.Response finalizeOrder(String orderNo, String grantId) {
        return client.post("/order/finalize", body("orderNo", orderNo, "grantId", grantId));
    }

    public DirectHttpClient.Response redeem(String code) {
        return client.post("/redeem", body("code", code));
    }

    public DirectHttpClient.Response sendTelemetry(String installationId, JSONArray events) {
        JSONObject body = body("installationId", installationId);
        try {
            // The events array is added after body(), because body() accepts only string values.
            body.put("events", events);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return client.post("/telemetry", body);
    }

    /**
     * Takes alternating keys and values, so the argument count must be even.
     */
    private static JSONObject body(String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                // A null value is sent as "", because JSONObject.put with null would drop the key.
                json.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
