/*
 * Builds every SDK component in create from the config, gateway and session store, sharing one
 * preferences store, one event dispatcher, telemetry and the activity tracker among them, and
 * exposes them through accessors. Host lifecycle calls are forwarded: resume records the activity
 * and schedules order recovery, pause flushes telemetry, stop notifies cloud save, and destroy
 * forgets the activity. Cloud save reads the snapshot provider and merge callback through
 * suppliers, so setters called after create still take effect. A restored network triggers both
 * cloud save and order recovery, and shutdown stops the parts that hold system resources.
 */
package com.privebex.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.bootstrap.BootstrapFlow;
import com.privebex.sdk.cloud.CloudSaveManager;
import com.privebex.sdk.cloud.CloudSaveRoute;
import com.privebex.sdk.cloud.MergeRuleException;
import com.privebex.sdk.cloud.MergeRulesParser;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.sdk.direct.GoogleAccountLogin;
import com.privebex.sdk.recovery.OrderRecoveryEngine;
import com.privebex.sdk.redeem.RedeemManager;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.function.Supplier;

/** Creates the SDK's parts, joins them and routes the host's calls to them. */
public final class PriveBexSdkCore {

    private final DirectSdkConfig config;
    private final DirectBusinessGateway gateway;
    private final DirectSessionStore sessionStore;
    /**
     * The constructor is private and create sets these fields right after it, so every instance
     * has them filled before it is returned.
     */
    private SdkPreferences prefs;
    private EventDispatcher dispatcher;
    private ActivityTracker activityTracker;
    private TelemetryManager telemetry;
    private OrderContextStore orderStore;
    private BillingManager billing;
    private PurchaseFlowController purchaseFlow;
    private OrderRecoveryEngine recovery;
    private CloudSaveManager cloud;
    private RedeemManager redeemManager;
    private BootstrapFlow bootstrap;
    private ConnectivityMonitor connectivity;
    private GoogleAccountLogin googleLogin;
    /**
     * volatile so that a value set by a setter on one thread is seen by reads on other threads.
     */
    private volatile PriveBexSdkUiDelegate uiDelegate;
    private volatile SnapshotProvider snapshotProvider;
    private volatile MergeCallback mergeCallback;

    private PriveBexSdkCore(DirectSdkConfig config, DirectBusinessGateway gateway,
                            DirectSessionStore sessionStore, PriveBexSdkUiDelegate uiDelegate) {
        this.config = config;
        this.gateway = gateway;
        this.sessionStore = sessionStore;
        this.uiDelegate = uiDelegate;
    }

    /** billingClient null builds the Play client; the mode goes into each order row. */
    public static PriveBexSdkCore create(Context context, DirectSdkConfig config, DirectBusinessGateway gateway,
                                         CloudSaveRoute cloudRoute, DirectSessionStore sessionStore,
                                         PriveBexSdkUiDelegate uiDelegate, BillingClient billingClient,
                                         String paymentBackendMode) {
        // The application context is used so that no component holds the caller's activity.
        Context app = context.getApplicationContext();
        PriveBexSdkCore c = new PriveBexSdkCore(config, gateway, sessionStore, uiDelegate);
        c.prefs = new SdkPreferences(app);
        c.dispatcher = new EventDispatcher();
        c.activityTracker = new ActivityTracker();
        c.telemetry = new TelemetryManager(config, c.prefs, gateway);
        c.orderStore = new OrderContextStore(app);
        c.billing = new BillingManager(app, billingClient, config.products);
        c.billing.connect();
        c.purchaseFlow = new PurchaseFlowController(config, c.dispatcher, c.billing, c.orderStore, gateway,
                sessionStore, c.prefs, c.telemetry, c.activityTracker, paymentBackendMode);
        // Recovery is given purchaseFlow, so the purchase flow must be built first.
        c.recovery = new OrderRecoveryEngine(config, c.billing, c.orderStore, c.purchaseFlow, c.telemetry);
        c.cloud = new CloudSaveManager(app, config, c.dispatcher, cloudRoute, c.prefs, c.telemetry,
                () -> c.snapshotProvider, () -> c.mergeCallback);
        MergeRulesParser.ParsedRules parsed;
        try {
            parsed = MergeRulesParser.parse(config.cloudSaveMergeRules);
        } catch (MergeRuleException e) {
            SdkLogger.w("cloud merge rules invalid: " + e.getMessage());
            // Invalid rules do not fail creation; they are logged, and the rules provider then
            // supplies null.
            parsed = null;
        }
        // Copied to a final local so the lambda can capture it.
        final MergeRulesParser.ParsedRules rules = parsed;
        c.cloud.setRulesProvider(() -> rules);
        c.redeemManager = new RedeemManager(c.dispatcher, gateway, sessionStore);
        // BootstrapFlow gets the core itself, with all earlier fields already set.
        c.bootstrap = new BootstrapFlow(c);
        c.connectivity = new ConnectivityMonitor(app, gateway, c.dispatcher, c::onNetworkRestored);
        c.googleLogin = new GoogleAccountLogin(app, config.clientId);
        return c;
    }

    /**
     * Called by ConnectivityMonitor.update, which runs on the main thread.
     */
    private void onNetworkRestored() {
        cloud.onNetworkRestored();
        recovery.scheduleBackgroundRecovery();
    }

    public DirectSdkConfig config() { return config; }
    public DirectBusinessGateway gateway() { return gateway; }
    public DirectSessionStore sessionStore() { return sessionStore; }
    public SdkPreferences prefs() { return prefs; }
    public EventDispatcher dispatcher() { return dispatcher; }
    public ActivityTracker activityTracker() { return activityTracker; }
    public TelemetryManager telemetry() { return telemetry; }
    public PurchaseFlowController purchaseFlow() { return purchaseFlow; }
    public OrderRecoveryEngine recovery() { return recovery; }
    public CloudSaveManager cloud() { return cloud; }
    public RedeemManager redeemManager() { return redeemManager; }
    public BootstrapFlow bootstrap() { return bootstrap; }
    public ConnectivityMonitor connectivity() { return connectivity; }
    public GoogleAccountLogin googleLogin() { return googleLogin; }
    public PriveBexSdkUiDelegate uiDelegate() { return uiDelegate; }

    public void setUiDelegate(PriveBexSdkUiDelegate delegate) { this.uiDelegate = delegate; }
    public void setSnapshotProvider(SnapshotProvider provider) { this.snapshotProvider = provider; }
    public void setMergeCallback(MergeCallback callback) { this.mergeCallback = callback; }
    public void setLocaleProvider(Supplier<String> provider) { telemetry.setLocaleProvider(provider); }
    public void addListener(PriveBexSdkListener listener) { dispatcher.addListener(listener); }
    public void removeListener(PriveBexSdkListener listener) { dispatcher.removeListener(listener); }

    public void onHostResume(Activity activity) {
        activityTracker.attach(activity);
        recovery.scheduleBackgroundRecovery();
    }

    public void onHostPause(Activity activity) {
        telemetry.flushTelemetry();
    }

    public void onHostStop(Activity activity) {
        cloud.onHostStop();
    }

    public void onHostDestroy(Activity activity) {
        activityTracker.detach(activity);
    }

    public void startConnectivityProbe() {
        connectivity.start();
    }

    public String connectivitySnapshotJson() {
        return connectivity.snapshotJson();
    }

    public boolean hasAcceptedCurrentTerms() {
        // Consent counts only when the stored value equals the configured termsVersion, so raising
        // termsVersion makes users accept again; a missing preference gives null, which never
        // matches.
        return config.termsVersion.equals(prefs.getString(SdkPreferences.KEY_CONSENT_POLICY_SET, null));
    }

    public void clearGoogleCredentialState() {
        googleLogin.clear();
    }

    /** Drops the session, the last server snapshot and the cloud dirty flags. */
    public void clearLocalAccountState() {
        // Google credential state is left alone here; clearGoogleCredentialState clears it.
        sessionStore.clear();
        prefs.remove(SdkPreferences.KEY_LAST_REMOTE_SNAPSHOT);
        prefs.remove(SdkPreferences.KEY_CLOUD_DIRTY);
        prefs.remove(SdkPreferences.KEY_CLOUD_DIRTY_REASON);
    }

    public void showTip(final String tip) {
        // The volatile field is read once, so the posted lambda uses the same delegate even if
        // setUiDelegate runs in between; with no delegate the tip is dropped.
        final PriveBexSdkUiDelegate delegate = uiDelegate;
        if (delegate != null) MainThreadExecutor.post(() -> delegate.showTip(tip));
    }

    public void shutdown() {
        connectivity.stop();
        billing.end();
        // An event that was posted earlier but has not run yet reaches no listener once this has
        // run.
        dispatcher.clear();
        orderStore.close();
    }
}
