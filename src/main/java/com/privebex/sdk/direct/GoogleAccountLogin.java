/*
 * Asks AccountManager for a token of type "audience:server:client_id:" plus the client id, on the
 * first Google account on the device, and reports it through Callback. The result arrives
 * asynchronously in AccountManager's callback. The last good token is remembered so that clear can
 * invalidate it in AccountManager's cache, which makes the next request fetch a new one.
 */
package com.privebex.sdk.direct;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Gets a Google ID token for the first Google account on the device. */
public final class GoogleAccountLogin {

    private static final String ACCOUNT_TYPE = "com.google";

    public interface Callback {
        /** errorCode is "" on success. */
        void onResult(String idToken, String accountName, String errorCode);
    }

    private final Context context;
    private final String clientId;
    /**
     * Volatile because it is written in the AccountManager callback and read in clear, which can
     * run on different threads.
     */
    private volatile String lastToken;

    public GoogleAccountLogin(Context context, String clientId) {
        this.context = context.getApplicationContext();
        this.clientId = clientId;
    }

    public void requestIdToken(Activity activity, final Callback callback) {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            // Reported synchronously on the caller's thread, before any token request is made.
            callback.onResult(null, null, "NO_GOOGLE_ACCOUNT");
            return;
        }
        final Account account = accounts[0];
        // Passing the activity lets AccountManager start any consent screen itself; the null
        // handler delivers the callback on the main thread.
        manager.getAuthToken(account, "audience:server:client_id:" + clientId, null, activity,
                future -> {
                    String token = null;
                    try {
                        Bundle result = future.getResult();
                        token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    } catch (Exception ignored) {
                    }
                    if (token == null || token.isEmpty()) {
                        callback.onResult(null, null, "GOOGLE_SIGN_IN_FAILED");
                        return;
                    }
                    lastToken = token;
                    callback.onResult(token, account.name, "");
                }, null);
    }

    /** Invalidates the remembered token so the next sign-in asks for a fresh one. */
    public void clear() {
        // Read and cleared first, so a repeat call finds null and skips invalidation.
        String token = lastToken;
        lastToken = null;
        if (token != null) AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
