/*
 * Runs startup on the main thread. bootstrap checks that the device is online, then pings the
 * server on io. proceed then asks for the current terms, then for sign-in, and pauses at each one
 * until acceptLegalDocuments or loginInteractive resumes it. When both are done it runs startup
 * order recovery, then the first cloud sync, and reports OnBootstrapResult. The run counter makes
 * replies from an earlier run be ignored after requestExit.
 */
package com.privebex.sdk.bootstrap;

import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.PriveBexSdkCore;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.direct.DirectHttpClient;

/**
 * Startup: connectivity and server check, legal consent, sign-in, then startup order recovery and
 * the first cloud sync. Runs on the main thread; server calls go to the io thread, and the cloud
 * sync may answer on either.
 */
public final class BootstrapFlow {

    private enum Waiting { NONE, TERMS, LOGIN }

    private final PriveBexSdkCore core;
    /**
     * Stays true from bootstrap until a result, a failure or an exit, including while waiting on
     * terms or login, so repeat calls are ignored in that time.
     */
    private boolean checking;
    private Waiting waiting = Waiting.NONE;
    /** Bumped by requestExit, so replies of a stopped run are dropped. */
    private int run;

    public BootstrapFlow(PriveBexSdkCore core) {
        this.core = core;
    }

    public void bootstrap() {
        if (checking) return;
        checking = true;
        // Each run captures its own number; a reply whose number no longer matches is dropped.
        final int thisRun = ++run;
        // When offline, bootstrap fails at once without calling the server.
        if (!core.connectivity().isOnline()) {
            fail("NETWORK_UNAVAILABLE");
            return;
        }
        MainThreadExecutor.io(() -> {
            final boolean reachable = core.gateway().ping().ok();
            MainThreadExecutor.post(() -> {
                if (thisRun != run) return;
                if (reachable) proceed();
                else fail("SERVER_UNAVAILABLE");
            });
        });
    }

    private void proceed() {
        // Terms are checked before sign-in, so a user who has not consented is never asked to log
        // in.
        if (!core.hasAcceptedCurrentTerms()) {
            waiting = Waiting.TERMS;
            core.dispatcher().emit("OnLegalDocumentsRequired", Json.object()
                    .put("termsVersion", core.config().termsVersion)
                    .put("termsUrl", core.config().termsUrl)
                    .put("privacyUrl", core.config().privacyUrl)
                    .put("requireAgreementCheckbox", core.config().requireAgreementCheckbox));
            return;
        }
        if (!core.sessionStore().isSignedIn(System.currentTimeMillis() / 1000L)) {
            waiting = Waiting.LOGIN;
            core.dispatcher().emit("OnLoginRequired", Json.object());
            return;
        }
        waiting = Waiting.NONE;
        // When proceed is resumed from acceptLegalDocuments or loginInteractive, this captures the
        // run that is current at that moment.
        final int thisRun = run;
        // The results of recovery and sync are not read: once sync answers, OnBootstrapResult
        // always reports ok true.
        core.recovery().runStartupRecovery((recovered, message) ->
                core.cloud().initialSync((ok, errorCode, uncertain) -> MainThreadExecutor.post(() -> {
                    if (thisRun != run) return;
                    checking = false;
                    core.dispatcher().emit("OnBootstrapResult", Json.object()
                            .put("ok", true).put("errorCode", "")
                            .put("userId", core.sessionStore().getUserId()));
                    PriveBexSdkUiDelegate delegate = core.uiDelegate();
                    if (delegate != null) delegate.hideBootstrapUi();
                })));
    }

    private void fail(String errorCode) {
        checking = false;
        Json.Obj payload = Json.object().put("ok", false).put("errorCode", errorCode).put("userId", "");
        core.dispatcher().emit("OnBootstrapResult", payload);
        PriveBexSdkUiDelegate delegate = core.uiDelegate();
        if (delegate != null) delegate.showBootstrapError(payload.toString());
    }

    public void acceptLegalDocuments() {
        SdkPreferences prefs = core.prefs();
        // Consent is always recorded; bootstrap only continues if it was waiting on the terms.
        prefs.putString(SdkPreferences.KEY_CONSENT_POLICY_SET, core.config().termsVersion);
        prefs.putLong(SdkPreferences.KEY_CONSENT_TIME, System.currentTimeMillis());
        if (waiting == Waiting.TERMS) proceed();
    }

    public void loginInteractive() {
        core.googleLogin().requestIdToken(core.activityTracker().current(), (idToken, accountName, error) -> {
            // An empty error means the account step succeeded.
            if (!error.isEmpty()) {
                reportLogin(false, error);
                return;
            }
            // The installation id is read on the main thread before the io hop.
            final String installationId = core.prefs().getOrCreateInstallationId();
            MainThreadExecutor.io(() -> {
                DirectHttpClient.Response r = core.gateway().loginWithGoogle(idToken, installationId, accountName);
                MainThreadExecutor.post(() -> {
                    // OnLoginResult goes out for every answer; bootstrap continues only if it was
                    // waiting on login.
                    reportLogin(r.ok(), r.errorCode);
                    if (r.ok() && waiting == Waiting.LOGIN) proceed();
                });
            });
        });
    }

    private void reportLogin(boolean ok, String errorCode) {
        core.dispatcher().emit("OnLoginResult", Json.object()
                .put("ok", ok).put("errorCode", errorCode)
                .put("userId", ok ? core.sessionStore().getUserId() : "")
                .put("displayName", ok ? core.sessionStore().getDisplayName() : ""));
    }

    public void requestExit(String scope) {
        // Raising run makes pending ping and sync replies of the current run get dropped.
        run++;
        checking = false;
        waiting = Waiting.NONE;
        core.dispatcher().emit("OnBootstrapExit", Json.object().put("scope", scope));
        PriveBexSdkUiDelegate delegate = core.uiDelegate();
        if (delegate != null) delegate.hideBootstrapUi();
    }
}
