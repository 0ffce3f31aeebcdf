/*
 * Maps a bootstrap error code to the title and tip resource keys of the error panel; for example
 * SERVER_UNAVAILABLE gives "chsdk_error_server_title" and "chsdk_error_server_tip".
 */
package com.privebex.sdk.bootstrap;

/** String resource keys of the bootstrap error panel for each error code. */
public final class StartupErrorCopy {

    private StartupErrorCopy() {}

    public static String titleKeyFor(String errorCode) {
        return keyFor(errorCode) + "_title";
    }

    public static String tipKeyFor(String errorCode) {
        return keyFor(errorCode) + "_tip";
    }

    private static String keyFor(String errorCode) {
        if ("NETWORK_UNAVAILABLE".equals(errorCode)) return "chsdk_error_network";
        if ("SERVER_UNAVAILABLE".equals(errorCode)) return "chsdk_error_server";
        // Every other code, null included, uses the generic bootstrap keys.
        return "chsdk_bootstrap_error";
    }
}
