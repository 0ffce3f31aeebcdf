/*
 * Checks the code and the sign-in state locally, then sends the trimmed code through the gateway
 * inside MainThreadExecutor.io. Each call emits exactly one OnRedeemResult. Local failures are
 * emitted at once with an empty reward; server results carry the Response's errorCode and the
 * body's reward.
 */
package com.privebex.sdk.redeem;

import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectHttpClient;
import com.privebex.sdk.direct.DirectSessionStore;

/** Redeems a code at the game-center server and reports OnRedeemResult. */
public final class RedeemManager {

    private final EventDispatcher dispatcher;
    private final DirectBusinessGateway gateway;
    private final DirectSessionStore session;

    public RedeemManager(EventDispatcher dispatcher, DirectBusinessGateway gateway, DirectSessionStore session) {
        this.dispatcher = dispatcher;
        this.gateway = gateway;
        this.session = session;
    }

    public void redeemCode(final String code) {
        // Null and whitespace-only codes both become "", and the trimmed form is the one sent and
        // reported, e.g. " WELCOME " is reported as "WELCOME".
        final String trimmed = code == null ? "" : code.trim();
        if (trimmed.isEmpty()) {
            report(false, "REDEEM_CODE_EMPTY", trimmed, "");
            return;
        }
        // The session stores expiresAt in epoch seconds, so the milliseconds are divided by 1000.
        if (!session.isSignedIn(System.currentTimeMillis() / 1000L)) {
            report(false, "NOT_SIGNED_IN", trimmed, "");
            return;
        }
        MainThreadExecutor.io(() -> {
            DirectHttpClient.Response r = gateway.redeem(trimmed);
            // reward is "" when the body has no reward field, for example after a network failure,
            // whose body is an empty object.
            report(r.ok(), r.errorCode, trimmed, r.body.optString("reward"));
        });
    }

    private void report(boolean ok, String errorCode, String code, String reward) {
        dispatcher.emit("OnRedeemResult", Json.object()
                .put("ok", ok).put("errorCode", errorCode).put("code", code).put("reward", reward));
    }
}
